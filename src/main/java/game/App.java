package game;

import app.sound.MidiPlayer;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the game thread and the frame loop. The loop state is 0 running, 1 paused and 2 resuming.
 */
public class App extends MIDlet implements GameListener, Runnable {
    
    // Game state
    public static int state = 0;
    private GameScreen2 screen;
    private MidiPlayer sound;
    
    // Blinker
    public static boolean blinkOn = false;
    private static long blinkNext = 0;
    private static long blinkOnTime = 250;
    private static long blinkOffTime = 500;
    
    // Pulser
    public static boolean pulseOn = false;
    private static long pulseNext = 0;
    private static long pulseOnTime = 500;
    private static long pulseOffTime = 750;
    
    private static boolean running = false;
    private Thread thread = null;
    public static long now;
    public static App instance;
    
    
    // Random instance
    public static Random random;
    
    
    /**
     * Constructor
     */
    public App( ) {
        screen = null;
        sound = null;
        instance = this;
    }
    
    
    protected void startApp( ) {
        // startApp is called again after every pause, so setup runs once and only one loop thread
        // is started.
        if ( screen == null ) {
            screen = new GameScreen2( );
            screen.initialize( );
            Display.getDisplay( this ).setCurrent(  screen.canvas );
            
            // Initialize sound system and load the playlist
            sound = new MidiPlayer( );
            sound.loadPlaylist( "/sounds.txt" );
        }
        
        if ( thread == null ) {
            thread = new Thread( this );
            thread.start( );
        }
    }
    
    
    /**
     * Main loop: ticks the game, handles pausing and repaints until the screen asks to quit
     */
    public void run( ) {
        
        state = 0;
        GameScreen2.state = 28;
        
        now = System.currentTimeMillis( );
        random = new Random( );
        random.setSeed( now );
        
        // blinkOn starts off for only 250 ms. pulseNext is 0, so pulseOn turns on in the first
        // pass.
        blinkNext = now + blinkOnTime;
        
        // Loop until the screen signals the end or the system destroys the MIDlet
        while ( screen.ready == false && thread != null ) {
            try {
                now = System.currentTimeMillis( );
                
                // Update blinker
                if ( now >= blinkNext ) {
                    blinkOn = !blinkOn;
                    // The next toggle is timed from now, not from blinkNext, so a slow frame
                    // delays the phase and does not cause catch-up toggles.
                    blinkNext = now; if ( blinkOn ) { blinkNext += blinkOnTime; } else { blinkNext += blinkOffTime; }
                }
                
                // Update pulser
                if ( now >= pulseNext ) {
                    pulseOn = !pulseOn;
                    pulseNext = now; if ( pulseOn ) { pulseNext += pulseOnTime; } else { pulseNext += pulseOffTime; }
                }
                
                // Process game state
                switch ( state ) {
                case 0: // State 0: Normal processing
                    // pauseApp sets hidden. The loop then stops the sound and parks in state 1.
                    if ( screen.canvas.hidden == false ) {
                        try {
                            // Tick the game and check if the state
                            // has changed from what it was on the last tick
                            screen.tick(now);
                            if(screen.playTrack) {
                                screen.playTrack = false;
                                //Play Sound
                                if(screen.soundEnabled)
                                    sound.play(screen.trackId,
                                      screen.loopTrack ? -1 : 1);
                            }
                            if(screen.stopSound) {
                                screen.stopSound = false;
                                sound.stop();
                            }
                            
                            // Draw the frame into the back buffer image
                            if ( screen.canvas.offscreen != null )
                            { screen.canvas.renderState( screen.canvas.offscreen.getGraphics( ) ); }
                            
                        } catch ( Exception e ) { }
                    } else {
                        // Stop the sound, release all keys and go to the pause state
                        sound.stop( );
                        screen.canvas.clearPressed( );
                        state = 1;
                    }
                    break;
                case 1: // State 1: Paused, wait for a resume key
                    if ( screen.canvas.pressedKeys[ 14 ] == true ||
                         screen.canvas.pressedKeys[ 16 ] == true ) {
                        state = 2;
                    } else {
                        // Sleeps while paused to avoid spinning.
                        try { Thread.sleep( 100 ); } catch ( Exception e ) { }
                    }
                    break;
                case 2: // State 2: Exit pause game screen
                    
                    // Restart the first track for these screen states
                    switch ( GameScreen2.state ) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 9:
                        if(screen.soundEnabled)
                            sound.play( 0, -1 );
                        break;
                    }
                    
                    // Release all keys to prevent unnatural autofire control
                    // Set state to 0 to allow processing loop to exit pause screen
                    screen.canvas.clearPressed( );
                    screen.canvas.hidden = false;
                    state = 0;
                    break;
                default: break;
                }
                
                Thread.sleep( 0 );
                screen.canvas.repaint( );
                // Blocks until the paint has run, so each frame is shown before the next tick.
                screen.canvas.serviceRepaints( );
            } catch ( Exception e ) { }
        }
        if ( thread != null ) { notifyDestroyed( ); }
    }
    
    
    protected void pauseApp( ) {
        screen.canvas.hidden = true;
    }
    
    
    protected void destroyApp( boolean unconditional ) {
        // The system ends the MIDlet: stop the sound and let the game loop end
        thread = null;
        if ( sound != null ) { sound.stop( ); }
    }
}
