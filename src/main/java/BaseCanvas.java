import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class BaseCanvas extends Canvas {
 
    public static boolean inputLocked;
    public static boolean keyRight;
    public static boolean keyLeft;
    public static boolean keyDown;
    public static boolean keyCharge;
    static int mirrorTransform = 8192;
    public static Player midiPlayer=null;

    protected void paint(Graphics g) {
		
    }

    public final void playMusic(String resource) {
        // A zero flag makes this call do nothing. The flag is cleared while a new player is built
        // and set again at the end, so calls arriving in between are dropped.
        if (GameCanvas.saveData[0] == 0) {
            return;
        }
        // The same resource keeps the current player and only restarts it. The name is recorded
        // only once its player is built, so a failed switch is tried again on the next call.
        if (resource.compareTo(GameCanvas.currentMusic) !=0 ) {
			GameCanvas.saveData[0] = 0;
			try{
				if (midiPlayer!=null ){
                        midiPlayer.stop();                    
                        midiPlayer.close();
                       midiPlayer=null;
                       System.gc();
                }                
					midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi"); 
					GameCanvas.currentMusic = resource;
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
        GameCanvas.saveData[0] = 1;
    }
 
    /**
     * The player and current name are kept, so playMusic with the same resource restarts it.
     */
    public final void stopMusic() {
		try{
	        if (midiPlayer!=null) {
			 midiPlayer.stop();            
			}
		}catch(Exception ex){}
    }
}
