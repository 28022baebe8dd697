package app.fire;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Fire simulation on a fixed 37 by 16 heat grid, one cell per pixel; cell (x, y) is at index y *
 * width + x. The bottom row is the fuel source and is never drawn.
 */
public final class FireEffect {
    
    // Random number generator
    private static Random random = null;
    
    // Fire buffer dimensions
    private int width, height, size;
    
    // Pixel size for scaling
    private int pixelWidth, pixelHeight;
    
    // Fire heat buffer and palette
    private static int max_heat = 255;    // Heat above this level only cools by one per iteration
    private int decay = 12;               // Amount to decay heat each spread iteration
    private int[] palette;             // Palette colors
    
    // Fire heat buffer
    public int[] heat;
    
    
    /**
     * Loads a 256 color RGB palette (ACT file) from a resource
     */
    private void loadPalette( String resource ) {
        try {
            InputStream reader;
            byte[] file;
            
            // read palette file into byte array
            file = new byte[ 256 * 3 ];
            palette = new int[ 256 ];
            
            // Any failure here, such as a missing resource or a file shorter than 768 bytes, is
            // swallowed. The palette is already allocated, so entries not read stay 0 (black).
            reader = getClass( ).getResourceAsStream( resource );
            new DataInputStream( reader ).readFully( file );
            reader.close( );
            
            
            int r, g, b;
            // Convert RGB order bytes to RRGGBB integers
            for ( int src = 0, dst = 0; src < 256 * 3; ) {
                // Java bytes are signed, so values 128..255 arrive as -128..-1. Adding 256
                // restores them, e.g. byte -1 becomes 255.
                r = file[ src++ ];
                g = file[ src++ ];
                b = file[ src++ ];
                if ( r < 0 ) { r += 256; }
                if ( g < 0 ) { g += 256; }
                if ( b < 0 ) { b += 256; }
                palette[ dst++ ] = r << 16 | g << 8 | b;
            }
            
        } catch ( Exception e ) {}
    }
    
    
    /**
     * Clears the fire buffer, seeds the random generator and loads the palette
     */
    public final void init( int x, int y, int w, int h ) {
        // Clear fire
        width = 37; height = 16; size = 37 * 16;
        // The grid size is fixed here, so the last index is 591 and the bottom row starts at 555.
        pixelWidth = 1; pixelHeight = 1;
        heat = new int[ size ];
        for ( int f = 0; f < size; f++ ) { heat[ f ] = 0; }
        
        // Create random generator
        random = new Random( );
        // Seeded from the clock so each run ignites a different pattern.
        random.setSeed( System.currentTimeMillis( ) );
        
        // Load palette from ACT file
        loadPalette( "/fire.act" );
    }
    
    
    /**
     * Randomly sets cells of the bottom row of the fire heat buffer to the maximum to create hot flames
     */
    public final void igniteBottom( ) {
        int f;
        for ( f = size - width; f < size; f++ ) {
            // The remainder is 0..99, and values 41..99 light a cell, so about 59 in 100 cells get
            // max_heat. If nextInt returns Integer.MIN_VALUE, Math.abs stays negative and the cell
            // is cleared.
            if ( Math.abs( random.nextInt( ) ) % 100 > 40 ) { heat[ f ] = max_heat; } else { heat[ f ] = 0; }
        }
    }
    
    /**
     * Sets the bottom row of the fire heat buffer to zero
     */
    public final void clearBottom( ) {
        int f;
        for ( f = size - width; f < size; f++ ) {
            heat[ f ] = 0;
        }
    }
    
    /**
     * Run an iteration of the fire
     */
    public final int spread( ) {
        int at, x, y;
        int err = 0;
        
        // Update flame
        try {
            // Rows are updated top down in place. Each cell reads the two rows below it, which
            // still hold last pass's values, so heat moves up one row per pass. The left neighbour
            // has already been updated this pass.
            at = 0;
            // Left edge of the row
            for ( y = 0; y < height - 2; y++ ) {
                if ( heat[ at ] > max_heat ) {
                    heat[ at ] -= 1;
                } else {
                    // The edge has only 5 of 8 terms but still divides by 8, so edges cool faster
                    // than the interior.
                    heat[ at ] = ( heat[ at ] + heat[ at + 1 ] +
                                   heat[ at + 1 + width ] +
                                   heat[ at + width + width ] +
                                   heat[ at + width + width + 1 ] ) >> 3;
                    // Heat can go negative, e.g. all-zero neighbours give -12. Negative cells are
                    // not drawn but still feed later averages.
                    heat[ at ] -= decay;
                }
                
                // Interior of the row
                at += 1;
                for ( x = 1; x < width - 1; x++ ) {
                    if ( heat[ at ] > max_heat ) {
                        heat[ at ] -= 1;
                    } else {
                        // With all eight terms at 255: 2040 >> 3 = 255, minus decay 12 = 243.
                        heat[ at ] = ( heat[ at -1 ] + heat[ at ] + heat[ at + 1 ] +
                                       heat[ at + width -1 ] + heat[ at + width + 1 ] +
                                       heat[ at + width + width -1 ] + heat[ at + width + width ] +
                                       heat[ at + width + width + 1 ] ) >> 3;
                        heat[ at ] -= decay;
                    }
                    at++;
                }
                
                // Right edge of the row
                if ( heat[ at ] > max_heat ) {
                    heat[ at ] -= 1;
                } else {
                    heat[ at ] = ( heat[ at - 1 ] + heat[ at ] + heat[ at + width - 1 ] +
                                   heat[ at + width + width - 1 ] + heat[ at + width + width ] ) >> 3;
                    heat[ at ] -= decay;
                }
                at += 1;
            }
        } catch ( Exception e ) { err = -1; }
        
        // Row height-2 averages its own row and the bottom row, with no decay. Every block has its
        // own try so a failure in one still lets the others run. The last block that fails sets
        // the return code: -1 to -4, or 0 if all succeed.
        try {
            // Left end of the row above the bottom row
            at = size - width - width;
            if ( heat[ at ] > max_heat ) {
                heat[ at ] -= 1;
            } else {
                // The ends take the diagonal cell below, not the one straight below, and divide by
                // 3.
                heat[ at ] = heat[ at ] + heat[ at + 1 ] + heat[ at + 1 +  width ];
                heat[ at ] = heat[ at ] / 3;
            }
        } catch ( Exception e ) { err = -2; }
        
        
        try {
            // Interior of the row above the bottom row
            for ( at = size - width - width + 1; at < size - width - 1; at++ ) {
                if ( heat[ at ] > max_heat ) {
                    heat[ at ] -= 1;
                } else {
                    heat[ at ] = heat[ at - 1 ] + heat[ at ] + heat[ at + 1 ] +
                                     heat[ at + width - 1 ] + heat[ at + width ] + heat[ at + width + 1 ];
                    heat[ at ] = heat[ at ] / 6;
                }
            }
        } catch ( Exception e ) { err = -3; }
        
        
        
        try {
            // Right end of the row above the bottom row
            at = size - width - 1;
            if ( heat[ at ] > max_heat ) {
                heat[ at ] -= 1;
            } else {
                heat[ at ] = heat[ at - 1 ] + heat[ at ] + heat[ at - 1 +  width ];
                heat[ at ] = heat[ at ] / 3;
            }
        } catch ( Exception e ) { err = -4; }
        
        return err;
    }
    
    
    /**
     * Draw the fire into a canvas
     */
    public final void draw( Graphics gc, int lx, int ty ) {
        // Only rows 0..height-2 are drawn; the bottom row is kept as fuel. palette[heatv] needs
        // heat of at most 255.
        int f, px = lx, py = ty, heatv;
        int x = 0;
        
        // Loop through fire heat array
        
        for ( f = 0; f < size - width; f++ ){
            // Fetch heat
            heatv = heat[ f ];
            // Cells at zero or below are skipped and leave the background showing.
            if ( heatv > 0 ) {
                gc.setColor( palette[ heatv ] );
                gc.fillRect( px, py, pixelWidth, pixelHeight );
            }
            
            // Increment horizontal position
            px += pixelWidth; x++;
            
            // If there is a new row then return to edge and move down
            if ( x >= width ) {
                x = 0; px = lx;
                py += pixelHeight;
            }
        }
    }
}
