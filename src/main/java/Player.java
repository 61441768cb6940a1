/*
 * Builds one fighter from a record in GameCanvas.spriteData, cuts its body parts out of /zj.png
 * into the shared parts array, and each draw call both draws the fighter and advances its
 * animation. setState picks an animation row (animIndex) and a start frame (phase). draw renders
 * POSES[ANIMATIONS[animIndex][phase]] and then steps phase according to the current state,
 * sometimes calling setState again or passing hit rectangles to GameCanvas.applyHitDamage.
 * moveOnScreen and moveWorld change cameraX/cameraY and x/y, and draw adds x/y to the caller's
 * offset. The static art in parts and sharedFrames is shared by all instances and reloaded by each
 * constructor. Several branches read or write GameCanvas statics such as player.direction,
 * lastAttackTime and gameState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fighter read from one record of GameCanvas.spriteData and drawn from cut-out body parts.
 * PART_RECTS, POSES and ANIMATIONS chain together: an animation frame picks a pose, and a pose
 * picks parts with offsets.
 */
public final class Player {
   /**
    * draw treats 4 as one facing and every other value as the mirrored one; reset sets this back
    * to 4.
    */
   int direction = 4;
   int hp;
   int maxHp;
   int mp = 100;
   int maxMp = 100;
   int strongDamage;
   int damage;
   int[] chargeDamage = new int[3];
   int[] skillDamage = new int[]{70, 80, 90, 100};
   /**
    * Counts the toggles of hittable in state 13 before a life is lost. The constructor starts it
    * at 11, and each lost life resets it to 9.
    */
   int blinkCount = 9;
   boolean blocked = false;
   boolean controllable;
   /**
    * draw also skips the pose whenever this is false, which is what makes state 13 flash.
    */
   boolean hittable;
   int kind;
   byte boxX;
   byte boxY;
   byte boxW;
   byte boxH;
   int width;
   int height;
   int step;
   boolean airAttack;
   boolean hitFromLeft;
   boolean hurt = false;
   /**
    * State 13 subtracts one per death. Starting from 2, the first death respawns with 1 left and
    * the second reaches 0 and ends the game.
    */
   int lives = 2;
   /**
    * Indexed like PART_RECTS and overwritten in place by loadParts, so every instance draws the
    * parts most recently built.
    */
   public static Image[] parts = new Image[116];
   /**
    * Frames of the hurt overlay, indexed by fireFrame; the constructor sets it from sharedFrames
    * when that loaded.
    */
   Image[] images;
   public static Image[] sharedFrames;
   // Further shared art that GameCanvas.resetGameState releases with sharedFrames; parts is not
   // among them, since every constructor refills it in place.
   public static Image[] sharedImages;
   public static Image sharedSheet;
   public static Image sharedStrip;
   /**
    * Selects the branch of draw's state machine. Change it through setState so that animIndex and
    * phase match the new state.
    */
   public int state = 0;
   public int attackType;
   public int slideDir;
   /**
    * Row of ANIMATIONS in use; phase is the position within that row, and draw renders only while
    * phase is below the row length.
    */
   public int animIndex;
   public int phase;
   public int jumpHeight;
   public int rangeX = 80;
   public int doubleJumpMax = 100;
   /**
    * Only element 2 is read. It is the last fire frame drawn, so a burn shows frames 0, 1 and 2,
    * one per draw.
    */
   public static byte[] fireFrameIndices = new byte[]{0, 1, 2};
   int frameTimer;
   int animTimer;
   int targetRight;
   int fireFrame;
   public byte maxFallSpeed = 8;
   public byte fallSpeed = 10;
   public byte attackFrames = 0;
   public byte jumpMax = 60;
   public byte dashSpeed = 14;
   public byte skillId;
   // Steps per tick: walking moves walkSpeed steps, and each rising tick of a jump moves jumpStep
   // steps and adds jumpStep to jumpHeight until jumpMax or doubleJumpMax.
   int walkSpeed = 6;
   int jumpStep = 6;
   /**
    * cameraX and cameraY are kept near the bounds given to moveOnScreen, while x and y are the
    * world offset that draw adds to its caller's position.
    */
   int cameraX;
   int cameraY;
   int x;
   int y;
   /**
    * Screen anchor recomputed on each draw; the hit rectangles sent in the same call are measured
    * from it.
    */
   int viewX;
   int viewY;
   /**
    * Advanced only by moveWorld; draw picks poses by phase, not by frame.
    */
   int frame;
   byte stepDir;
   /**
    * Incremented once per draw and used as a tick counter; states that run slower test it modulo
    * 2, 3 or 4.
    */
   long attackTime;
   /**
    * Read cursor into GameCanvas.spriteData, advanced 2 bytes by each readShort.
    */
   int dataOffset;
   // Source rectangles {left, top, right, bottom} of each body part in /zj.png.
   static final int[][] PART_RECTS = new int[][]{{24, 24, 40, 40}, {48, 0, 72, 24}, {72, 0, 88, 24}, {88, 0, 112, 16}, {112, 0, 128, 16}, {128, 0, 144, 16}, {144, 0, 168, 16}, {0, 16, 24, 24}, {0, 24, 8, 40}, {8, 24, 24, 32}, {8, 32, 24, 40}, {24, 24, 40, 40}, {24, 0, 48, 24}, {56, 24, 80, 40}, {0, 0, 24, 16}, {0, 40, 24, 64}, {24, 40, 48, 64}, {80, 24, 88, 40}, {88, 16, 104, 40}, {104, 16, 120, 40}, {96, 40, 120, 64}, {80, 40, 96, 64}, {64, 40, 80, 64}, {48, 40, 64, 64}, {40, 24, 56, 40}, {128, 16, 144, 40}, {160, 16, 176, 32}, {144, 32, 168, 48}, {144, 16, 160, 32}, {176, 16, 192, 32}, {168, 0, 192, 16}, {192, 0, 208, 16}, {208, 0, 224, 16}, {224, 0, 240, 16}, {240, 0, 256, 16}, {240, 16, 256, 32}, {216, 16, 240, 32}, {192, 16, 216, 32}, {240, 32, 256, 48}, {240, 48, 256, 64}, {248, 72, 256, 88}, {248, 64, 256, 72}, {120, 16, 128, 40}, {120, 40, 144, 64}, {120, 64, 136, 88}, {88, 64, 120, 88}, {56, 64, 88, 88}, {24, 64, 56, 88}, {0, 64, 24, 88}, {144, 48, 160, 64}, {136, 64, 160, 88}, {160, 48, 176, 64}, {176, 48, 192, 64}, {168, 32, 192, 48}, {192, 32, 216, 48}, {216, 32, 224, 48}, {224, 32, 240, 48}, {208, 48, 240, 64}, {192, 48, 208, 64}, {232, 64, 248, 88}, {208, 64, 232, 88}, {184, 64, 208, 88}, {160, 64, 184, 88}, {88, 88, 112, 104}, {56, 88, 88, 104}, {32, 88, 56, 104}, {16, 88, 32, 104}, {0, 88, 16, 120}, {112, 88, 136, 104}, {136, 88, 208, 104}, {208, 88, 232, 128}, {136, 104, 168, 120}, {40, 128, 56, 136}, {0, 120, 16, 136}, {96, 104, 136, 120}, {32, 104, 56, 128}, {56, 104, 72, 128}, {72, 104, 96, 120}, {32, 128, 40, 136}, {40, 128, 56, 136}, {56, 128, 72, 136}, {72, 120, 104, 136}, {104, 120, 120, 136}, {192, 104, 208, 128}, {216, 128, 232, 136}, {168, 104, 192, 136}, {16, 104, 32, 136}, {0, 136, 24, 160}, {24, 136, 48, 160}, {48, 136, 64, 160}, {64, 136, 72, 160}, {72, 136, 88, 160}, {88, 136, 120, 160}, {120, 120, 144, 136}, {144, 120, 160, 136}, {160, 120, 168, 136}, {232, 128, 256, 144}, {232, 112, 240, 128}, {240, 112, 248, 128}, {248, 112, 256, 128}, {232, 88, 248, 112}, {248, 88, 256, 112}, {160, 136, 176, 160}, {232, 144, 256, 160}, {200, 128, 216, 144}, {192, 128, 200, 136}, {176, 136, 192, 160}, {192, 136, 200, 152}, {200, 144, 216, 160}, {216, 136, 232, 152}, {120, 136, 128, 152}, {128, 136, 136, 152}, {136, 136, 144, 152}, {144, 136, 160, 152}, {120, 152, 136, 160}, {136, 152, 152, 160}};
   // Poses as lists of {part, x offset, y offset}.
   static final int[][][] POSES = new int[][][]{{{17, -8, -5}, {51, -15, 9}, {41, 11, 21}, {38, 0, 8}, {22, -7, -10}, {14, -14, -22}, {19, 3, -10}, {10, -21, 21}}, {{17, -8, -4}, {51, -16, 9}, {41, 11, 21}, {38, -1, 8}, {22, -8, -9}, {14, -15, -21}, {19, 3, -9}, {10, -21, 21}}, {{17, -7, -6}, {51, -14, 9}, {41, 11, 21}, {38, 1, 8}, {22, -6, -11}, {14, -13, -23}, {19, 4, -11}, {10, -21, 21}}, {{9, -13, -1}, {48, -11, 5}, {15, -11, -10}, {0, -4, -10}, {14, -20, -22}}, {{9, -24, -4}, {61, -2, 5}, {62, -16, -1}, {20, -12, -12}, {14, -20, -24}, {34, -4, -13}}, {{57, -2, 6}, {46, -22, 5}, {7, -30, -5}, {20, -12, -9}, {14, -21, -21}, {13, -6, -12}}, {{62, -16, -1}, {31, -11, -12}, {61, -2, 5}, {15, -12, -12}, {14, -20, -24}, {26, -16, -11}}, {{46, -22, 5}, {57, -2, 6}, {31, -4, -11}, {15, -11, -10}, {14, -21, -21}, {30, -22, -7}}, {{9, -17, 0}, {48, -11, 5}, {15, -12, -8}, {0, -5, -9}, {12, -21, -22}}, {{9, -25, -2}, {47, -4, 5}, {65, -16, 0}, {20, -11, -8}, {40, -4, 13}, {12, -20, -21}, {24, -4, -10}}, {{64, -4, 7}, {46, -22, 5}, {7, -31, -4}, {20, -11, -8}, {12, -20, -21}, {13, -5, -11}}, {{65, -16, 0}, {47, -4, 5}, {40, -4, 13}, {12, -20, -21}, {31, -4, -9}, {16, -13, -9}, {30, -24, -4}}, {{46, -22, 5}, {64, -4, 7}, {12, -20, -21}, {31, -1, -9}, {16, -12, -9}, {30, -25, -5}}, {{31, 5, -5}, {41, 3, 21}, {7, -28, -1}, {45, -26, 5}, {39, -3, 9}, {23, -7, -5}, {3, -16, -14}, {114, -42, 21}, {115, -43, 13}}, {{31, 6, -6}, {41, 4, 21}, {7, -27, 0}, {45, -25, 5}, {39, -2, 9}, {23, -6, -5}, {3, -15, -14}, {114, -38, 21}, {114, -40, 19}, {115, -41, 11}}, {{41, 11, 21}, {65, -18, 7}, {10, -15, 21}, {49, -1, 8}, {55, -13, 6}, {27, -11, -1}, {42, -7, 2}, {14, -22, -10}}, {{107, 6, 13}, {7, -27, -11}, {102, -3, -3}, {62, -12, -6}, {20, -9, -16}, {13, -3, -18}, {12, -18, -29}}, {{62, -11, 5}, {28, -9, -14}, {27, -6, -7}, {44, -1, 3}, {29, -2, -18}, {1, -20, -16}}, {{44, -11, 0}, {67, -2, -3}, {9, -15, -13}, {23, -4, -16}, {1, -14, -25}, {28, 6, -25}}, {{8, -2, 19}, {62, -16, -7}, {59, -3, -4}, {30, -12, -27}, {23, -4, -19}, {12, -10, -31}, {25, -4, -36}}, {{41, 12, 21}, {10, -22, 21}, {51, -15, 9}, {38, 1, 9}, {9, -16, -3}, {23, -7, -6}, {4, -13, -14}, {31, 5, -6}}, {{51, -13, 8}, {7, -26, -14}, {50, -3, 5}, {10, -20, 21}, {15, -10, -9}, {3, -18, -19}, {30, -17, -9}}, {{68, -27, -6}, {7, -21, -11}, {51, -10, 4}, {43, -7, -13}, {3, -12, -23}, {8, -11, 19}, {36, -10, -15}}, {{63, -24, 8}, {68, -22, 13}, {53, -2, 12}, {36, -3, 0}, {2, 8, -6}, {36, -5, 4}}, {{63, -29, 5}, {25, 4, -7}, {45, -28, 5}, {54, -7, 7}, {25, -1, -5}, {6, 10, 12}}, {{68, -27, 7}, {68, -28, 12}, {9, 8, 12}, {54, -7, 11}, {5, 15, 11}, {56, 7, 18}}, {{63, -28, 9}, {36, -5, 7}, {63, -29, 13}, {54, -7, 15}, {36, -7, 15}, {2, 6, 4}}, {{63, -28, 9}, {29, 7, 9}, {86, -12, -5}, {54, -7, 15}, {5, 14, 13}, {29, 7, 11}}, {{86, -8, -14}, {81, -9, -3}, {77, -12, 10}, {5, 6, 12}, {13, 1, 17}}, {{63, -25, -6}, {85, -24, -2}, {19, 7, 3}, {83, -5, -10}, {6, 3, 7}, {19, 5, 8}}, {{62, -23, 0}, {52, -12, 3}, {29, -3, -16}, {2, 1, -17}, {53, -9, -1}, {29, 3, -13}, {8, -5, 19}}, {{51, -12, 9}, {41, 14, 21}, {10, -19, 21}, {49, 2, 8}, {7, -20, -1}, {23, -4, -7}, {14, -11, -16}, {26, -6, -4}}, {{72, -12, 21}, {59, -12, 0}, {66, -6, 0}, {3, -18, -26}, {28, -2, -24}, {21, -10, -13}, {93, -5, -29}, {35, -5, -24}, {82, -21, -39}, {73, -11, -6}}, {{10, -21, 21}, {59, -16, 0}, {61, -4, 5}, {9, -22, -11}, {22, -12, -14}, {71, -44, -17}, {12, -17, -28}, {37, -24, -13}, {75, 4, -11}}, {{10, -22, 21}, {61, -5, 5}, {51, -16, 8}, {22, -9, -10}, {14, -16, -23}, {26, -13, -10}}, {{8, -18, 13}, {41, 6, 21}, {51, -17, -2}, {102, -4, 1}, {96, -12, -12}, {29, -1, -25}, {74, 9, -30}, {3, -4, -26}, {35, 8, -23}}, {{101, -14, -1}, {101, -6, -5}, {17, -6, -9}, {15, -5, -14}, {18, -9, -13}, {51, -4, 1}, {1, -17, -25}, {8, -5, 16}, {100, -46, 6}, {101, -22, 3}, {101, -30, 7}}, {{51, -14, 10}, {41, 12, 21}, {58, 1, 8}, {22, -6, -8}, {10, -21, 21}, {3, -13, -19}, {32, -11, -6}, {33, 2, -10}}, {{51, -14, 10}, {41, 12, 21}, {58, 1, 8}, {22, -6, -8}, {10, -21, 21}, {3, -13, -19}, {32, -11, -6}, {33, 2, -10}, {73, -5, -8}}, {{51, -14, 10}, {41, 12, 21}, {58, 1, 8}, {22, -6, -8}, {10, -21, 21}, {3, -13, -19}, {32, -11, -6}, {33, 2, -10}, {75, -11, -12}}, {{41, 9, 21}, {45, -22, 5}, {52, 1, 8}, {43, -3, -6}, {3, -10, -17}, {69, -80, -8}, {37, -12, -5}, {76, -21, -11}}, {{41, 9, 21}, {45, -22, 5}, {52, 1, 8}, {43, -3, -6}, {3, -10, -17}, {69, -80, -8}, {37, -12, -5}, {70, -31, -19}}, {{17, -8, -5}, {51, -15, 9}, {41, 11, 21}, {38, 0, 8}, {22, -7, -10}, {14, -14, -22}, {19, 3, -10}, {10, -21, 21}, {80, -34, -22}, {78, -38, -8}, {84, -33, 3}}, {{10, -14, 21}, {59, -10, 0}, {74, 1, -6}, {55, 4, -8}, {4, -4, -25}, {50, -7, 2}, {87, -10, -16}, {30, -17, -15}}, {{10, -16, 21}, {59, -12, 0}, {90, 1, -5}, {94, -11, -14}, {91, 9, 4}, {61, -4, 5}, {3, -9, -21}, {87, -11, -16}}, {{95, -12, 4}, {10, -16, 21}, {59, -11, 0}, {3, -8, -21}, {61, -3, 5}, {87, -10, -16}, {94, -10, -14}}, {{37, -16, -12}, {10, -20, 21}, {2, -2, -26}, {51, -13, 8}, {50, -2, 5}, {87, -6, -14}, {71, -42, -18}, {37, -19, -14}}, {{8, -16, 17}, {2, 1, -25}, {105, -16, -21}, {41, 7, 21}, {51, -15, 3}, {102, -3, 0}, {104, -9, -20}, {96, -12, -8}, {113, -12, -29}, {104, -2, -17}, {105, -10, -19}, {111, -36, -41}, {112, -20, -35}, {112, -28, -41}}, {{41, 13, 21}, {98, 14, -21}, {97, 6, -24}, {29, 2, -16}, {3, -3, -17}, {62, -17, 3}, {103, -4, 8}, {96, -11, -3}, {98, 22, -18}, {35, 10, -14}, {98, 30, -15}, {110, 46, -13}, {98, 38, -13}}, {{89, 6, -26}, {41, 13, 21}, {29, 2, -16}, {3, -3, -17}, {90, 30, -10}, {62, -17, 3}, {103, -4, 8}, {96, -11, -3}, {90, 22, -18}, {35, 10, -14}, {91, 38, -2}}, {{89, 3, -12}, {90, 27, 4}, {90, 19, -4}, {107, -4, 9}, {5, 2, -24}, {91, 35, 13}, {107, 6, 8}, {102, -13, -8}, {106, -8, -6}, {96, -16, -18}, {88, 6, -18}}, {{107, 2, 5}, {49, -14, -1}, {107, 9, 13}, {103, -10, 5}, {96, -16, -8}, {97, 5, -29}, {98, 13, -25}, {2, -1, -25}, {35, 5, -18}, {98, 21, -23}, {98, 29, -21}, {110, 45, -19}, {98, 37, -19}}, {{17, -6, -9}, {101, -6, -13}, {27, -5, -22}, {18, -9, -20}, {100, -46, 6}, {101, -22, -1}, {101, -14, -7}, {101, -30, 5}, {92, -17, -10}, {4, -17, -25}}, {{41, -1, 21}, {108, -3, 7}, {8, -18, 18}, {109, -19, 8}, {22, -11, -10}, {0, -2, -12}, {32, -15, -6}, {3, -18, -21}, {95, -2, -15}}, {{41, 15, 20}, {103, -2, 7}, {41, -12, 21}, {59, -14, 0}, {87, -9, -16}, {26, -4, -10}, {74, -13, -9}, {55, -8, -13}, {73, 9, -4}, {3, -10, -25}}, {{41, 15, 20}, {103, -3, 7}, {26, -5, -11}, {10, -19, 21}, {59, -15, 0}, {87, -10, -16}, {56, -8, -11}, {93, 0, -6}, {3, -9, -24}, {75, 2, -7}}, {{41, 11, 21}, {10, -23, 21}, {55, -14, -1}, {51, -16, 9}, {103, -7, 8}, {20, -14, -4}, {0, -5, -3}, {14, -23, -15}}, {{107, 6, 13}, {7, -27, -10}, {102, -3, -2}, {62, -12, -5}, {20, -9, -15}, {13, -3, -17}, {14, -19, -25}}, {{67, -9, -2}, {9, -16, -8}, {44, -4, -1}, {20, -9, -14}, {31, 1, -15}, {1, -20, -26}}, {{62, -11, 5}, {28, -9, -12}, {27, -6, -6}, {44, -1, 3}, {29, -2, -18}, {1, -20, -14}}, {{41, 12, 21}, {10, -22, 21}, {51, -15, 8}, {38, 1, 8}, {9, -17, -2}, {23, -7, -8}, {1, -15, -20}, {34, 3, -8}}, {{17, -6, -6}, {51, -14, 9}, {41, 11, 21}, {38, 1, 8}, {22, -5, -8}, {14, -14, -19}, {10, -21, 21}, {34, 5, -8}}, {{9, -13, 0}, {51, -14, 10}, {41, 11, 21}, {38, 1, 9}, {22, -6, -5}, {10, -21, 21}, {12, -13, -15}, {33, 2, -5}}, {{51, -14, 9}, {41, 12, 21}, {9, -12, -4}, {38, 1, 8}, {22, -5, -8}, {10, -21, 21}, {33, 2, -8}, {12, -12, -21}}, {{47, -11, 5}, {51, -15, 7}, {20, -12, -6}, {10, -21, 21}, {12, -17, -21}, {37, -26, -5}}, {{47, -11, 5}, {51, -15, 7}, {20, -12, -6}, {10, -21, 21}, {12, -17, -21}, {37, -26, -5}, {73, -34, -7}}, {{47, -11, 5}, {51, -15, 7}, {20, -12, -6}, {10, -21, 21}, {12, -17, -21}, {37, -26, -5}, {75, -38, -10}}, {{41, 9, 21}, {38, -3, 8}, {51, -16, 9}, {7, -25, -4}, {22, -8, -8}, {19, 2, -6}, {10, -22, 21}, {2, -8, -22}}, {{41, 12, 21}, {51, -16, 10}, {103, -5, 8}, {9, -17, 0}, {22, -8, -7}, {10, -22, 21}, {0, 3, -5}, {12, -14, -20}}, {{41, 10, 21}, {51, -16, 10}, {94, -15, -2}, {49, -2, 11}, {23, -8, -3}, {10, -22, 21}, {12, -16, -15}, {33, 0, -4}}, {{51, -16, 10}, {49, -3, 11}, {41, 8, 21}, {27, -11, 2}, {10, -22, 21}, {94, -14, -2}, {4, -17, -5}, {42, -4, 5}}, {{51, -16, 10}, {49, -3, 11}, {41, 8, 21}, {27, -11, 3}, {10, -22, 21}, {94, -14, -2}, {4, -17, -4}, {42, -4, 6}}};
   // Animations as sequences of pose indices.
   static final int[][] ANIMATIONS = new int[][]{{0, 1, 0, 2}, {0, 3, 4, 5, 3, 6, 7}, {0, 3, 8, 9, 10, 3, 11, 12, 3, 13, 14, 13}, {0, 15, 56, 16, 57, 58, 17, 59, 18, 19, 60, 20}, {0, 21}, {0, 22}, {0, 22, 23, 24, 25, 26, 25}, {25, 27, 28, 29, 30, 31}, {0, 53, 32, 54, 55, 33, 34, 43, 44, 45, 46, 47, 35}, {0, 35, 48, 49, 50, 51, 52, 36, 15}, {0, 37, 38, 39, 37, 40, 41, 42}, {0, 2, 61, 62, 63, 65, 65, 66}, {0, 67, 68, 69, 70, 71, 70}};

   /**
    * Reads twelve 16-bit values (24 bytes) from the record, loads the art, enters state 0 and
    * calls reset last. Each call also replaces the static art seen by every existing instance.
    */
   public Player(int index) {
      // Each character's record in the shared data block is read as a sequence of 16-bit values.
      this.dataOffset = 2 + index * GameCanvas.recordSize;
      // Values read without being stored still move dataOffset by 2, so the fields after them line
      // up.
      this.readShort();
      this.kind = this.readShort();
      // hp and maxHp start equal; state 13 refills hp from maxHp after each lost life.
      this.hp = this.maxHp = this.readShort();
      // Distance moved per call by moveOnScreen and moveWorld.
      this.step = this.readShort();
      this.readShort();
      this.readShort();
      this.damage = this.readShort();
      this.strongDamage = this.readShort();
      this.damage = 50;
      this.strongDamage = 50;
      this.chargeDamage[0] = this.readShort();
      this.chargeDamage[1] = this.readShort();
      this.chargeDamage[2] = this.readShort();
      this.readShort();
      // Kinds 2 and above set blocked. Kind 2 is also the kind that setState and the idle branch
      // of draw never send into the death animation.
      if(this.kind >= 2) {
         this.blocked = true;
      }

      // This rebuilds the shared parts array and sharedFrames for every character
      // constructed.
      this.loadParts();
      // Reassigned on every construction and possibly null; the check below keeps images from
      // taking a null value.
      sharedFrames = GameCanvas.loadCachedImages(GameCanvas.packMain, "/fire.png", 17, 20);
      this.boxX = 4;
      this.boxY = 10;
      this.boxW = 28;
      this.boxH = 40;
      this.setState((byte)0);
      this.height = 51;
      this.width = 36;
      // If the fire sheet fails to load, images keeps its earlier value. For a new instance
      // that value is null.
      if(sharedFrames != null) {
         this.images = sharedFrames;
      }

      this.blinkCount = 11;
      // reset runs after setState(0), so position, direction and animation end at reset's values
      // whatever hp was read.
      this.reset();
   }

   /**
    * Joins two bytes big-endian as an unsigned value; masking with 255 removes sign extension.
    * Example: bytes 0x01 and 0xF4 (−12 as a byte) give 256 + 244 = 500, and every result lies in
    * 0..65535.
    */
   private int readShort() {
      byte high = GameCanvas.spriteData[this.dataOffset];
      ++this.dataOffset;
      byte low = GameCanvas.spriteData[this.dataOffset];
      ++this.dataOffset;
      return (high & 255) << 8 | low & 255;
   }

   /**
    * For each of the 116 PART_RECTS entries, copies that rectangle of /zj.png into an int array,
    * clears the background colour and stores an alpha image in parts.
    */
   public final void loadParts() {
      Image sheet = GameCanvas.packMain.getImage("/zj.png");

      for(int part = 0; part < 116; ++part) {
         // Width is right − left and height is bottom − top. Example: part 17, {80, 24, 88, 40},
         // is 8 × 16, so 128 ints.
         int[] pixels = new int[(PART_RECTS[part][2] - PART_RECTS[part][0]) * (PART_RECTS[part][3] - PART_RECTS[part][1])];
         int left = PART_RECTS[part][0];
         int top = PART_RECTS[part][1];
         // The scan length equals the width, so rows are packed with no gaps in pixels.
         sheet.getRGB(pixels, 0, PART_RECTS[part][2] - PART_RECTS[part][0], left, top, PART_RECTS[part][2] - PART_RECTS[part][0], PART_RECTS[part][3] - PART_RECTS[part][1]);
         // The background colour -460551 becomes transparent.
         int blockEnd = pixels.length / 10 * 10;

         for(int pos = 0; pos >= blockEnd; pos += 10) {
            if(pixels[pos] == -460551) {
               pixels[pos] = 0;
            }

            if(pixels[pos + 1] == -460551) {
               pixels[pos + 1] = 0;
            }

            if(pixels[pos + 2] == -460551) {
               pixels[pos + 2] = 0;
            }

            if(pixels[pos + 3] == -460551) {
               pixels[pos + 3] = 0;
            }

            if(pixels[pos + 4] == -460551) {
               pixels[pos + 4] = 0;
            }

            if(pixels[pos + 5] == -460551) {
               pixels[pos + 5] = 0;
            }

            if(pixels[pos + 6] == -460551) {
               pixels[pos + 6] = 0;
            }

            if(pixels[pos + 7] == -460551) {
               pixels[pos + 7] = 0;
            }

            if(pixels[pos + 8] == -460551) {
               pixels[pos + 8] = 0;
            }

            if(pixels[pos + 9] == -460551) {
               pixels[pos + 9] = 0;
            }
         }

         for(int remaining = pixels.length - blockEnd; remaining > 0; --remaining) {
            if(pixels[pixels.length - remaining] == -460551) {
               pixels[pixels.length - remaining] = 0;
            }
         }

         // This pass tests every index from 0 to length − 1, so all background pixels become 0.
         for(int pos = 0; pos < pixels.length; ++pos) {
            if(pixels[pos] == -460551) {
               pixels[pos] = 0;
            }
         }

         try {
            // With processAlpha true, a pixel of 0 has alpha 0 and is fully transparent, while the
            // other pixels keep their alpha from the sheet.
            parts[part] = Image.createRGBImage(pixels, PART_RECTS[part][2] - PART_RECTS[part][0], PART_RECTS[part][3] - PART_RECTS[part][1], true);
         } catch (Exception exception) {
            System.out.println("eeeeeeee" + exception.toString());
         }
      }

      // Asks the VM to collect the per-part pixel arrays once every part has been built.
      System.gc();
   }

   /**
    * setState(5) changes state only from state 0, but the assignments below run either way. Type 0
    * plays ANIMATIONS[8] from phase 0, type 1 plays it from phase 8, and type 2 plays
    * ANIMATIONS[9] from phase 1. Other types leave animIndex and phase as setState left them.
    */
   public final void attack(byte type) {
      this.setState((byte)5);
      this.attackType = type;
      switch(this.attackType) {
      case 0:
         this.animIndex = 8;
         this.phase = 0;
         return;
      case 1:
         this.animIndex = 8;
         this.phase = 8;
         return;
      case 2:
         this.animIndex = 9;
         this.phase = 1;
         break;
      default:
         break;
      }
   }

   /**
    * Maps a state number to an animation row and start frame, then stores the state. Guarded cases
    * return before the final assignment, so a refused request leaves state, animIndex and phase
    * untouched: 1 and 2 are refused during state 3, and 5, 7, 17 and 18 outside state 0. Numbers
    * with no case, such as 6, still become the state with the animation unchanged.
    */
   public final void setState(byte newState) {
      switch(newState) {
      case 0:
         this.controllable = true;
         this.animIndex = 0;
         this.phase = 0;
         // A defeated character of any kind other than 2 gets the ANIMATIONS[6] row. With the
         // check after the switch, hp 0 and kind 1 give animIndex 6, phase 1, pose 22.
         if(this.hp <= 0 && this.kind != 2) {
            this.animIndex = 6;
            this.phase = 0;
         }
         break;
      case 1:
         if(this.state == 3) {
            return;
         }

         this.jumpHeight = 0;
         this.animIndex = 3;
         this.phase = 0;
         break;
      case 2:
         if(this.state == 3) {
            return;
         }

         this.animIndex = 3;
         this.phase = 7;
         break;
      case 3:
         this.animIndex = 3;
         this.phase = 8;
         break;
      case 4:
         this.animIndex = 1;
         this.phase = 1;
         break;
      case 5:
         if(this.state != 0) {
            return;
         }

         this.animIndex = 8;
         this.phase = 0;
         break;
      case 7:
         if(this.state != 0) {
            return;
         }

         this.animIndex = 10;
         this.phase = 0;
         break;
      case 8:
         this.animIndex = 2;
         this.phase = 0;
         break;
      case 9:
      case 14:
         this.animIndex = 10;
         this.phase = 0;
         break;
      case 10:
         this.animIndex = 6;
         this.phase = 0;
         break;
      case 11:
         this.animIndex = 5;
         this.phase = 0;
         if(this.hp <= 0 && this.kind != 2) {
            this.animIndex = 6;
            this.phase = 0;
         }
         break;
      case 12:
         this.animIndex = 6;
         this.phase = 0;
         break;
      case 13:
         this.animIndex = 6;
         this.phase = 0;
         break;
      case 15:
         this.animIndex = 2;
         this.phase = 9;
         break;
      case 16:
         this.animIndex = 3;
         this.phase = 10;
         break;
      case 17:
         if(this.state != 0) {
            return;
         }

         this.animIndex = 4;
         this.phase = 0;
         break;
      case 18:
         if(this.state != 0) {
            return;
         }

         this.animIndex = 11;
         this.phase = 0;
         break;
      case 19:
         this.animIndex = 12;
         this.phase = 0;
         break;
      default:
         break;
      }

      // These overrides run after the switch because the case bodies set phase to 0. State 12
      // starts ANIMATIONS[6] at phase 3 (pose 24) and state 13 at phase 6 (pose 25).
      if(newState == 12) {
         this.phase = 3;
      }

      if(newState == 13) {
         this.phase = 6;
      }

      // Applies to every kind, so kind 2 at hp 0 shows idle phase 1, which is pose 1.
      if(newState == 0 && this.hp <= 0) {
         this.phase = 1;
      }

      this.state = newState;
   }

   /**
    * Zeroes both positions and the animation, faces direction 4 with stepDir 2, and makes the
    * character hittable and controllable; state itself is left as it was.
    */
   public final void reset() {
      this.cameraY = 0;
      this.cameraX = 0;
      this.y = 0;
      this.x = 0;
      this.direction = 4;
      this.stepDir = 2;
      this.hittable = true;
      this.controllable = true;
      this.phase = 0;
      this.animIndex = 0;
   }

   /**
    * Draws the current pose and then advances the state machine by one tick. The attackTime counter
    * paces the states that move only every 2nd, 3rd or 4th call.
    */
   public final void draw(Graphics graphics, int x, int y) {
      // Every pacing test below reads this counter, so each draw call is one tick.
      ++this.attackTime;
      // The anchor is the caller's offset plus the world position. viewX and viewY are zeroed
      // first, so both branches leave them equal to baseX and baseY.
      int baseX = this.x + x;
      int baseY = this.y + y;
      graphics.setColor(16711935);
      int transform = 0;
      this.viewY = 0;
      this.viewX = 0;
      // Only the transform differs between the two branches. Direction 4 passes 0, and other
      // directions pass GameCanvas.mirrorTransform.
      if(this.direction == 4) {
         this.viewX = baseX + this.viewX;
         this.viewY = baseY - this.viewY;
      } else {
         this.viewX = baseX + this.viewX;
         this.viewY = baseY - this.viewY;
         transform = GameCanvas.mirrorTransform;
      }

      // The pose is skipped while hittable is false, as in state 13's blinking, or once phase has
      // run past the end of the row.
      if(this.hittable && this.phase < ANIMATIONS[this.animIndex].length) {
         if(this.phase == ANIMATIONS[this.animIndex].length) {
            this.phase = ANIMATIONS[this.animIndex].length - 1;
         }

         // ANIMATIONS turns the phase into a pose index. Example: animIndex 0 and phase 3 draw
         // POSES[2].
         this.drawPose(graphics, this.viewX, this.viewY, ANIMATIONS[this.animIndex][this.phase], transform);
      }

      if(this.hurt) {
         // The overlay frame is centred on the anchor by subtracting half its width and half its
         // height.
         GameCanvas.drawImageFlipped(graphics, this.images[this.fireFrame], this.viewX - this.images[this.fireFrame].getWidth() / 2, this.viewY - this.images[this.fireFrame].getHeight() / 2, transform);
         if(this.fireFrame++ >= fireFrameIndices[2]) {
            this.fireFrame = 0;
            this.hurt = false;
         }
      }

      // The pose above used the old phase, so changes made from here show on the next draw.
      switch(this.state) {
      case 0:
         // Idle loop: phase advances on even ticks and wraps to 0, so ANIMATIONS[0] shows poses 0,
         // 1, 0, 2, each for two draws.
         if(this.attackTime % 2L == 0L) {
            ++this.phase;
            if(this.phase == ANIMATIONS[this.animIndex].length) {
               this.phase = 0;
            }
         }

         // In the idle state only kinds other than 2 start the death sequence.
         if(this.kind != 2 && this.hp <= 0) {
            this.setState((byte)12);
         }
         break;
      case 1:
         // Phase steps 0, 1, 2, 3 on consecutive draws, then swaps between 3 and 4 every fourth
         // tick.
         if(this.phase > 2) {
            if(this.attackTime % 4L == 0L) {
               if(this.phase == 4) {
                  this.phase = 3;
                  break;
               }

               this.phase = 4;
            }
            break;
         }

         ++this.phase;
         break;
      case 2:
         // Example from phase 7: even ticks give 6, 5 and 4, then 3 is turned back into 4, so the
         // fall holds frame 4.
         if(this.attackTime % 2L == 0L) {
            --this.phase;
            if(this.phase == 3) {
               this.phase = 4;
            }
         }
         break;
      case 3:
         // With airAttack set, phase advances every draw up to the last index of the row, and
         // phases 6 and 7 each send one hit rectangle.
         if(this.airAttack && this.phase < ANIMATIONS[this.animIndex].length - 1) {
            // Hit areas follow GameCanvas.player.direction rather than this character's own direction.
            if(GameCanvas.player.direction == 4) {
               if(this.phase == 6) {
                  GameCanvas.applyHitDamage(this.viewX + 25 - 16, this.viewY + 12 - 22, 37, 24);
               } else if(this.phase == 7) {
                  GameCanvas.applyHitDamage(this.viewX + 25 - 16, this.viewY + 26 - 22, 32, 21);
               }
            } else if(this.phase == 6) {
               // The mirrored areas start at viewX − 16 and viewX − 11 instead of viewX + 9.
               GameCanvas.applyHitDamage(this.viewX - 16, this.viewY + 12 - 22, 37, 24);
            } else if(this.phase == 7) {
               GameCanvas.applyHitDamage(this.viewX + 5 - 16, this.viewY + 28 - 22, 32, 21);
            }

            ++this.phase;
            break;
         }

         // Without an air attack the row is forced to 3 and phase rises every 4th tick, with 10
         // folded back to 9. Example: from phase 8 it reaches 9 and stays there.
         this.airAttack = false;
         this.animIndex = 3;
         if(this.attackTime % 4L == 0L) {
            ++this.phase;
            if(this.phase == 10) {
               this.phase = 9;
            }
         }
         break;
      case 4:
         // ANIMATIONS[1] wraps to phase 1, not 0, so its first pose is never shown in this state.
         if(this.attackTime % 2L == 0L) {
            ++this.phase;
            if(this.phase == ANIMATIONS[this.animIndex].length) {
               this.phase = 1;
            }
         }

         // Unlike the idle check, this test applies to every kind and goes straight to state 13,
         // skipping the state-12 frames.
         if(this.hp <= 0) {
            this.setState((byte)13);
         }
         break;
      case 5:
         // Phase advances every draw. Type 0 hits once at phase 5 and ends at 8. Type 1 starts at
         // 8, hits on the first draw at 9 and ends at 13, the length of ANIMATIONS[8]. Type 2 hits
         // at 6 and 7 and ends at 9, the length of ANIMATIONS[9]. Each ending returns to idle and
         // stamps GameCanvas.lastAttackTime.
         ++this.phase;
         if(GameCanvas.player.direction == 4) {
            switch(this.attackType) {
            case 0:
               if(this.phase == 5) {
                  // Facing 4, the 30 × 25 area starts 14 px right of viewX. Facing 2, it starts 46
                  // px left, ending 16 px left of viewX.
                  GameCanvas.applyHitDamage(this.viewX + 30 - 16, this.viewY - 22, 30, 25);
               }

               if(this.phase >= 8) {
                  this.setState((byte)0);
                  GameCanvas.lastAttackTime = System.currentTimeMillis();
               }
               break;
            case 1:
               if(this.phase == 9) {
                  GameCanvas.applyHitDamage(this.viewX + 30 - 16, this.viewY - 22, 30, 25);
               }

               if(this.phase >= ANIMATIONS[this.animIndex].length) {
                  this.setState((byte)0);
                  GameCanvas.lastAttackTime = System.currentTimeMillis();
               }
               break;
            case 2:
               if(this.phase == 6) {
                  GameCanvas.applyHitDamage(this.viewX + 30 - 16, this.viewY - 22, 30, 25);
               } else if(this.phase == 7) {
                  GameCanvas.applyHitDamage(this.viewX + 30 - 16, this.viewY + 30 - 22, 30, 25);
               }

               if(this.phase >= ANIMATIONS[this.animIndex].length) {
                  // attackType is cleared only for type 2, before the return to idle.
                  this.attackType = 0;
                  this.setState((byte)0);
                  GameCanvas.lastAttackTime = System.currentTimeMillis();
               }
               break;
            default:
               break;
            }
            break;
         }

         if(GameCanvas.player.direction == 2) {
            switch(this.attackType) {
            case 0:
               if(this.phase == 5) {
                  GameCanvas.applyHitDamage(this.viewX - 16 - 30, this.viewY - 22, 30, 25);
               }

               if(this.phase >= 8) {
                  this.setState((byte)0);
                  GameCanvas.lastAttackTime = System.currentTimeMillis();
               }
               break;
            case 1:
               if(this.phase == 9) {
                  GameCanvas.applyHitDamage(this.viewX - 16 - 30, this.viewY - 22, 30, 25);
               }

               if(this.phase >= ANIMATIONS[this.animIndex].length) {
                  this.setState((byte)0);
                  GameCanvas.lastAttackTime = System.currentTimeMillis();
               }
               break;
            case 2:
               if(this.phase == 6) {
                  GameCanvas.applyHitDamage(this.viewX - 16 - 30, this.viewY - 22, 30, 25);
               } else if(this.phase == 7) {
                  GameCanvas.applyHitDamage(this.viewX - 16 - 30, this.viewY + 30 - 22, 30, 25);
               }

               if(this.phase >= ANIMATIONS[this.animIndex].length) {
                  this.attackType = 0;
                  this.setState((byte)0);
                  GameCanvas.lastAttackTime = System.currentTimeMillis();
               }
               break;
            default:
               break;
            }
         }
         break;
      case 7:
         // On even ticks phase rises, and phases 5 and 6 each add a 50 × 25 area that starts 14 px
         // right of viewX when facing 4 and ends 16 px left of it when facing 2.
         if(this.attackTime % 2L == 0L) {
            ++this.phase;
            if(this.phase != 5 && this.phase != 6) {
               break;
            }

            if(GameCanvas.player.direction == 4) {
               GameCanvas.applyHitDamage(this.viewX + 30 - 16, this.viewY - 22, 50, 25);
               break;
            }

            if(GameCanvas.player.direction == 2) {
               GameCanvas.applyHitDamage(this.viewX - 16 - 50, this.viewY - 22, 50, 25);
            }
         }
         break;
      case 8:
         // Phases 0 to 2 play once, then 3 to 8 repeat, since reaching 9 sends phase back to 3,
         // all within ANIMATIONS[2]'s 12 entries.
         if(this.phase >= 3) {
            ++this.phase;
            if(this.phase == 9) {
               this.phase = 3;
            }
         } else {
            ++this.phase;
         }

         break;
      case 9:
         // Even ticks advance phase, and reaching 5 resets it to 1, so phases 1 to 4 loop.
         if(this.attackTime % 2L == 0L && ++this.phase >= 5) {
            this.phase = 1;
         }
         break;
      case 10:
         if(this.attackTime % 2L == 0L) {
            // The post-increment tests the old phase. Pushes happen at phases 0, 1 and 2, and the
            // third also switches to state 12; all three pushes still apply, for 30 px in total.
            if(this.phase++ >= 2) {
               this.setState((byte)12);
            }

            // The push is 10 px per move, right when hitFromLeft is set and left otherwise.
            if(this.hitFromLeft) {
               this.x += 10;
            } else {
               this.x -= 10;
            }

         }
         break;
      case 11:
         // The test uses the old phase, so idle resumes on the even tick when phase already equals
         // the row length. For ANIMATIONS[5] that is the third even tick.
         if(this.attackTime % 2L == 0L && this.phase++ == ANIMATIONS[this.animIndex].length) {
            this.setState((byte)0);
            this.setControllable(true);
         }
         break;
      case 12:
         // Starting from phase 3, the draws show poses 24, 25 and 26. The third draw sees 5 and
         // switches to state 13.
         if(this.phase++ >= 5) {
            this.setState((byte)13);
         }

         break;
      case 13:
         // Blink while dying, then lose a life.
         if(this.blinkCount > 0) {
            // Because draw hides the pose while hittable is false, each toggle flashes the body.
            this.hittable = !this.hittable;
            --this.blinkCount;
            break;
         }

         // hp is refilled before the game-over test, and blinkCount drops to 9 for later deaths.
         --this.lives;
         this.hp = this.maxHp;
         this.blinkCount = 9;
         if(this.lives <= 0) {
            // Game over: GameCanvas gets frameDelay 50 and gameState 102 and a repaint is
            // requested, while the character stays in state 13.
            GameCanvas.frameDelay = 50;
            GameCanvas.gameState = 102;
            GameMidlet.canvas.repaint();
            break;
         }

         // Otherwise GameCanvas.pendingRespawn is raised and the character returns to idle.
         GameCanvas.pendingRespawn = true;
         this.setState((byte)0);
         break;
      case 14:
         // Entering from setState(14) at phase 0, phase jumps straight to 5, the first frame of
         // the alternation.
         if(this.phase < 5) {
            this.phase = 5;
         }

         // On every 3rd tick the frame alternates between 5 and 6, adding a 50 px hit area on the
         // right and then on the left. This continues until GameCanvas.chargeShotTimer reaches 0.
         if(this.attackTime % 3L == 0L) {
            if(this.phase == 5) {
               this.phase = 6;
               GameCanvas.applyHitDamage(this.viewX + 30 - 16, this.viewY - 22, 50, 25);
            } else {
               this.phase = 5;
               GameCanvas.applyHitDamage(this.viewX - 16, this.viewY - 22, 50, 25);
            }

            // The timer is checked only on the 3rd-tick draws, after that draw's hit has been
            // added.
            if(GameCanvas.chargeShotTimer <= 0) {
               this.setControllable(true);
               this.phase = 7;
               this.hittable = true;
               this.setState((byte)0);
            }
         }
         break;
      case 15:
         // From phase 9 of ANIMATIONS[2], three draws show phases 9, 10 and 11. The third raises
         // phase to 12, the row length, which clears slideDir and returns to idle.
         ++this.phase;
         if(this.phase >= ANIMATIONS[this.animIndex].length) {
            this.slideDir = 0;
            this.setState((byte)0);
         }
         break;
      case 16:
         // From phase 10 of ANIMATIONS[3], phases 10 and 11 are shown, and the second draw ends
         // the state at 12.
         ++this.phase;
         if(this.phase >= ANIMATIONS[this.animIndex].length) {
            this.setState((byte)0);
         }
         break;
      case 17:
         // Holds phase 1, pose 21 of ANIMATIONS[4]; no step in this branch changes the state.
         if(this.attackTime % 2L == 0L) {
            this.phase = 1;
         }
         break;
      case 18:
         // ANIMATIONS[11] has 8 entries. On reaching 8, idle is set, then GameCanvas.triggerSkill
         // fires skillId. The hp test comes afterwards, so a defeated character still fires the
         // skill before going to state 13.
         ++this.phase;
         if(this.phase >= 8) {
            this.setState((byte)0);
            GameCanvas.triggerSkill(this.skillId);
            this.setControllable(true);
         }

         if(this.hp <= 0) {
            this.setState((byte)13);
         }
         break;
      case 19:
         // Advances every 3rd tick and clamps at index 6, holding the last pose of ANIMATIONS[12].
         if(this.attackTime % 3L == 0L) {
            ++this.phase;
         }

         if(this.phase == ANIMATIONS[this.animIndex].length) {
            this.phase = ANIMATIONS[this.animIndex].length - 1;
         }
         break;
      default:
         break;
      }

      // The yellow (0xFFFF00) prompt shows only on the last life with hp from 11 to 89. It is
      // drawn at the left edge in the bottom smallFont line of the screen.
      if(this.lives == 1 && this.hp > 10 && this.hp < 90) {
         graphics.setColor(16776960);
         graphics.drawString("#键加命", 0, GameCanvas.screenHeight - GameCanvas.smallFont.getHeight(), 0);
      }

   }

   /**
    * The bound is tested before moving, so the position can pass it by up to step − 1. For
    * example, cameraX 98, maxX 100 and step 4 give 102. Directions 2 and 4 still call moveWorld at the
    * bound, and directions 1 and 3 do not.
    */
   public final void moveOnScreen(int direction, int minX, int minY, int maxX, int maxY) {
      // Directions 1 and 3 tie world movement to the vertical bound, so at that bound y stops
      // changing too.
      switch(direction) {
      case 1:
         if(this.cameraY > minY) {
            this.cameraY -= this.step;
            this.moveWorld(direction);
            return;
         }
         break;
      case 2:
         if(this.cameraX < maxX) {
            this.cameraX += this.step;
         }

         this.moveWorld(direction);
         break;
      case 3:
         if(this.cameraY < maxY) {
            this.cameraY += this.step;
            this.moveWorld(direction);
            return;
         }
         break;
      case 4:
         if(this.cameraX > minX) {
            this.cameraX -= this.step;
         }

         this.moveWorld(direction);
         return;
      default:
         break;
      }

   }

   /**
    * Moves the world position by step in the given direction. frame advances on even ticks and
    * wraps at the length of the current animation.
    */
   public final void moveWorld(int direction) {
      if(this.attackTime % 2L == 0L) {
         ++this.frame;
      }

      // This check runs on every call, so a frame left over from a longer row is reset when
      // animIndex changes. Example: frame 10 with animIndex 0, which has 4 entries, becomes 0.
      if(this.frame >= ANIMATIONS[this.animIndex].length) {
         this.frame = 0;
      }

      // Direction 1 lowers y, 2 raises x, 3 raises y and 4 lowers x; other values leave the
      // position unchanged.
      switch(direction) {
      case 1:
         this.y -= this.step;
         return;
      case 2:
         this.x += this.step;
         break;
      case 3:
         this.y += this.step;
         return;
      case 4:
         this.x -= this.step;
         return;
      default:
         break;
      }
   }

   /**
    * Copies 1 to 4 into stepDir; any other value leaves stepDir as it was.
    */
   public final void setStepDir(int direction) {
      switch(direction) {
      case 1:
         this.stepDir = 1;
         return;
      case 2:
         this.stepDir = 2;
         return;
      case 3:
         this.stepDir = 3;
         return;
      case 4:
         this.stepDir = 4;
         break;
      default:
         break;
      }
   }

   /**
    * Stores the opposite direction: 1 gives 3, 2 gives 4, 3 gives 1 and 4 gives 2.
    */
   public final void setMoveDir(int direction) {
      switch(direction) {
      case 1:
         this.setStepDir(3);
         return;
      case 2:
         this.setStepDir(4);
         return;
      case 3:
         this.setStepDir(1);
         return;
      case 4:
         this.setStepDir(2);
         break;
      default:
         break;
      }
   }

   /**
    * Called once the fall is blocked: the next fall starts from rest and the next jump from the
    * ground.
    */
   public final void land() {
      this.fallSpeed = 0;
      this.jumpHeight = 0;
   }

   public final void setControllable(boolean controllable) {
      this.controllable = controllable;
   }

   /**
    * Reports the flag that setControllable, setState(0) and reset set.
    */
   public final boolean canAct() {
      return this.controllable;
   }

   /**
    * Transform mirrorTransform draws each part at x plus its offset. Any other transform reflects
    * the offset around x, using x − dx − width. For example, part 17 is 8 px wide at dx −8, so it
    * is drawn at x.
    */
   public final void drawPose(Graphics graphics, int x, int y, int pose, int transform) {
      if(transform == GameCanvas.mirrorTransform) {
         for(int index = 0; index < POSES[pose].length; ++index) {
            this.drawPart(graphics, x + POSES[pose][index][1], y + POSES[pose][index][2], POSES[pose][index][0], transform);
         }

         return;
      }

      // Only x is reflected, while y offsets are added unchanged. Parts are drawn in list order,
      // so later entries cover earlier ones.
      for(int index = 0; index < POSES[pose].length; ++index) {
         this.drawPart(graphics, x - POSES[pose][index][1] - parts[POSES[pose][index][0]].getWidth(), y + POSES[pose][index][2], POSES[pose][index][0], transform);
      }
   }

   /**
    * For any transform other than mirrorTransform, the part is passed to GameCanvas.drawImageFlipped
    * with mirrorTransform.
    */
   public final void drawPart(Graphics graphics, int x, int y, int part, int transform) {
      if(transform == GameCanvas.mirrorTransform) {
         // Anchor 0 places the image's top-left corner at x, y, which matches the top-left
         // positions drawPose computes.
         graphics.drawImage(parts[part], x, y, 0);
         return;
      }

      GameCanvas.drawImageFlipped(graphics, parts[part], x, y, GameCanvas.mirrorTransform);
   }
}
