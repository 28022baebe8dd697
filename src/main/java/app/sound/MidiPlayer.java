package app.sound;

import app.ui.TextResource;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds a playlist of resource paths with their types and keeps at most one Player open at a time.
 */
public final class MidiPlayer {
    
    // List of sound tracks in memory
    private int trackCount; // Number of tracks in list
    private String[] resourcePaths; // Array of path strings to media resource
    private int[] trackTypes; // Array of track types
    
    // Track currently in memory and player
    private Player player;
    private int currentTrack;
    /**
     * Level on the 0..100 scale of VolumeControl; 100 skips setting it.
     */
    static private int volume = 35;
    
    
    /**
     * Constructor - reverts to defaults
     * Initializes variables
     */
    public MidiPlayer( ){
        currentTrack = -1;
        trackCount = 0;
        resourcePaths = null;
        trackTypes = null;
        player = null;
    }
    
    
    
    /**
     * Prepare a collection of MIDIs to be played
     */
    public final boolean loadPlaylist( String path ) {
        // Format: track count, group count, then for each group a type word, an ignored number, a
        // track count and that many paths. Tracks are numbered from 0 in file order.
        int groupCount = 0; int loops = 0;
        int trackStart = 0;
        int type = 0;
        
        TextResource reader;
        String file, fType;
        reader = new TextResource();
        reader.open(path, 0);
        
        // Allocate resource arrays
        trackCount = Integer.valueOf(reader.next()).intValue();
        // If the group track counts add up to more than this, the loop below throws
        // ArrayIndexOutOfBoundsException. A non-numeric count throws NumberFormatException.
        // Neither is caught here.
        resourcePaths = new String[ trackCount ];
        trackTypes = new int[ trackCount ];
        
        // Get number of groups
        groupCount = Integer.valueOf(reader.next()).intValue();
        
        // Read groups
        trackStart = 0;
        for ( int g = 0; g < groupCount; g++ ) {
            fType = reader.next();
            if ( fType.compareTo( "midi" ) == 0 ) { type = 0; } // MIDI file
            else if ( fType.compareTo( "wav" ) == 0 ) { type = 1; } // WAV file
            else { type = 2; } // Other, not playable
            
            // The first number of a group is read but not used
            Integer.valueOf(reader.next()).intValue();
            loops = Integer.valueOf(reader.next()).intValue();
            
            // Read tracks in this group
            for ( int trk = 0; trk < loops; trk++ ) {
                trackTypes[ trackStart + trk ] = type;
                file = reader.next();
                resourcePaths[ trackStart + trk ] = file;
            } trackStart += loops;
        } reader.close();
        return true;
    }
    
    
    
    /**
     * Plays a sound track already within memory
     */
    public final void play( int trackID, int numLoops ) {
        // Same track and not looping forever: resume the current player
        if ( trackID == currentTrack )
        { if ( player != null  && numLoops != -1 ) {
            // Resumes from the current position without rewinding. After stop, start prefetches
            // again.
            try { player.start( ); } catch ( Exception e ) { }
        return; } }
        
        // Each release step has its own try so one failure does not skip the others.
        if ( player != null ) {
            // Stop playback if already playing
            
            try { this.player.stop( ); } catch ( Exception e ) { }
            try { this.player.deallocate( ); } catch ( Exception e ) { }
            try { this.player.close( ); } catch ( Exception e ) { }
            
            this.player = null;
            currentTrack = -1;
        }
        
        // Open player
        if ( openPlayer( trackID ) ) {
            // Set player volume
            if ( volume != 100 ) {
                try {
                    VolumeControl vol = (VolumeControl) player.getControl( "VolumeControl" );
                    if ( vol != null ) { vol.setLevel( volume ); }
                } catch ( Exception e ) { }
            }
            
            // Load the audio resource into RAM to minimize wait time
            try { player.prefetch( ); } catch ( Exception e ) { }
            
            // Set playback position to the begining of the tack
            try { player.setMediaTime( 0 ); } catch ( Exception e ) { }
            
            // Loop the track with a loop count of numLoops
            player.setLoopCount( numLoops );
            
            // Enable playback
            try {
                player.start( );
                // Set only when start succeeds, so a failed start makes the next call with this id
                // reopen the player.
                currentTrack = trackID;
            } catch ( Exception e ) { }
        }
    }
    
    
    
    
    /**
     * Stops any current playback
     */
    public final void stop( ) {
        // The player and currentTrack are kept, so a later play of the same track with numLoops
        // other than -1 resumes it.
        if ( player != null ) {
            try { player.stop( ); } catch ( Exception e ) { }
            try { player.deallocate( ); } catch ( Exception e ) { }
        }
    }
    
    
    
    /**
     * Creates and realizes a player for the given track, returns true on success
     */
    private final boolean openPlayer( int id ) {
        InputStream reader = null;
        boolean err = false;
        String fType = null;
        
        // Cleared first so a failed open leaves no stale player for the same-track resume in play.
        player = null;
        
        // Set media file
        if ( resourcePaths != null ) {
            // An id outside the playlist throws ArrayIndexOutOfBoundsException.
            reader = getClass( ).getResourceAsStream( resourcePaths[ id ] );
        }
        
        // Set media type
        if ( trackTypes != null ) {
            switch ( trackTypes[ id ] ) {
                case 0: fType = "audio/midi"; break; // MIDI
                case 1: fType = "audio/x-wav"; break; // WAVE
            }
        }
        
        // Create and realize the player
        if ( reader != null && fType != null ) {
            try {
                player = Manager.createPlayer( reader, fType );
                player.realize( );
                // Despite its name, err is true on success. On success the player owns the stream,
                // so the stream is closed only on failure.
                err = true;
            } catch ( Exception e ) { }
        }
        if ( !err && reader != null ) { try { reader.close( ); } catch ( Exception e ) { } }
        return err;
    }
}
