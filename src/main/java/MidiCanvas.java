import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MidiCanvas extends Canvas {
 
    public static boolean playing;
    public static boolean loopEnabled;
    public static boolean sfxEnabled;
    public static boolean soundMuted;
    public static boolean vibrateOn;
    static int bufferSize = 8192;
    public static Player midiPlayer=null;

    protected void paint(Graphics g) {
		
    }

    public final void playMidi(String resource) {
        // A zero flag makes this call do nothing. The flag is cleared while a new player is built
        // and set again at the end, so calls arriving in between are dropped.
        if (GameMain.soundFlags[0] == 0) {
            return;
        }
        // The same resource keeps the current player and only restarts it.
        if (resource.compareTo(GameMain.currentMidi) !=0 ) {
			GameMain.soundFlags[0] = 0;
			try{
				if (midiPlayer!=null ){
                        midiPlayer.stop();                    
                        midiPlayer.close();
                       midiPlayer=null;
                       System.gc();
                }                
					midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi"); 
			}catch (MediaException e) {
			} catch (IOException e) {
            }
        }
        Thread.yield();
	 
        if ( midiPlayer!=null ){
			try{
				// Stopped first because MMAPI rejects setLoopCount on a started player; -1 loops
				// forever.
				midiPlayer.stop();
				midiPlayer.realize();
				midiPlayer.setLoopCount(-1);
				midiPlayer.start();
				} catch (MediaException e) {
		}
        }
        GameMain.soundFlags[0] = 1;
        GameMain.currentMidi = resource;
    }
 
    /**
     * The player and current name are kept, so playMidi with the same resource restarts it.
     */
    public final void stopMidi() {
		try{
	        if (midiPlayer!=null) {
			 midiPlayer.stop();            
			}
		}catch(Exception ex){}
    }
}
