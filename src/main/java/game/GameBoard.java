/*
 * Runs a layered grid maze game: a level is read from a resource into per-layer flat cell arrays,
 * a breadth-first distance map from the exit object is built, and a state machine advances play by
 * one step per call to update. Loading is split between loadLevel, which reads the header, and
 * repeated loadNextChunk calls, each handling one layer allocation, one cell or one object until
 * it returns true. During play, update reads static input and animation flags, and setState runs
 * each state's entry actions before storing the new number in the shared static state. Object
 * indices have fixed roles in the logic: 0 and 1 are a linked pair, 3 is the exit, 4 and 5 drop to
 * the next layer, and 2, 6, 7 and 8 trigger events that change the remaining time. saveState and
 * swapWithSnapshot keep a second copy of the board in a GameData object and exchange the two in
 * place.
 */
package game;

import java.io.InputStream;

public final class GameBoard implements GameListener
{
    /**
     * Filled by saveState and exchanged field by field in swapWithSnapshot, so saveState must run
     * first; null until then.
     */
    GameData snapshot = null;

    // -- Screen states -------------------------------------------------------------

    public static int       state;
    /**
     * Key flags polled in state 2 with priority up, down, left, right; as soon as one is taken all
     * four are cleared, so one press yields one step. State 1 and state 13 clear them too.
     */
    public static boolean   upHeld, downHeld, leftHeld, rightHeld;
    /**
     * The values equal the wall bits of cellFlags and cellMarks (0x01 top, 0x02 bottom, 0x04
     * right, 0x08 left), so states 2 and 4 can mask a cell byte with the direction directly; 0
     * means no move.
     */
    public static int       moveDirection;  // 1 up, 2 down, 4 right, 8 left
    /**
     * Each is cleared in state 2 once examined, even when the cell offers no passage or link, and
     * is only examined when no direction key was held in the same update.
     */
    public static boolean   prevLayerHeld, nextLayerHeld, switchHeld;

    /**
     * unlimitedTime is checked in states 9 and 17 before the game is ended; update leaves its
     * waiting states only once animDone is true and clears it again, and most setState branches
     * clear it as well. resetRequested sends state 2 back to state 1.
     */
    public static boolean   unlimitedTime,  // running out of time does not end the game
                            animDone,       // the running animation has finished
                            resetRequested;
    /**
     * Copied into character when state 1 runs; reset sets it to 2.
     */
    public static int       chosenCharacter;
    /**
     * exitRequested is raised from state 0 or 21 once their animation is done; moveStarted is set
     * on entry to state 3, and repaintNeeded there and in reset.
     */
    public static boolean   exitRequested,  // exit was requested
                            moveStarted,
                            repaintNeeded;

    // animation constraints
    public static boolean   animUp,         // the last time change was a gain
                            animDown,       // or a loss
                            ready,
                            started;

    // -- Features ------------------------------------------------------------------

    public static int       animType;
    /**
     * Set on entry to state 14, where it is true only for character 1, and on entry to state 18,
     * where it equals the event's success.
     */
    public static boolean   hasBonus;       // outcome of the last event

    /**
     * pendingAction is raised on entry to state 8 and gameOver on entry to state 0; needsRedraw is
     * raised on entry to states 0, 5, 10, 11, 12, 21 and 22.
     */
    public static boolean   pendingAction,
                            gameOver,
                            needsRedraw;

    /**
     * Starts at 180 in reset; every gain is clipped back to 180 while losses are not clipped, and
     * states 9 and 17 treat zero or less as out of time unless unlimitedTime is set.
     */
    public int              timeLeft;       // time limit without solving the maze

    /**
     * wasHit is cleared only by reset, so after character 3 fails an event of kind 8, any later
     * success on kind 8 earns 5 instead of 20. pendingTurn is raised in state 6 when an object is
     * collected and is consumed by the time checks in states 13, 14 and 18.
     */
    private boolean         wasHit,         // an event of character 3 was failed
                            pendingTurn;    // an object was just collected

    /**
     * stepDelta holds the last time change; the same value is added to timeLeft and either to
     * penalties (always a negative step) or to rewards (always a positive step), so penalties only
     * falls and rewards only rises.
     */
    public int              stepDelta,      // timer increase/decrease
                            penalties,      // negative points due to events
                            rewards;        // positive points due to events

    /**
     * cellIndex is row * layerWidths[layer] + column within the flat arrays of the current layer.
     */
    public int              cellIndex,      // player position
                            layer;          //

    /**
     * Target of a pending move, filled before states 3, 10, 11, 12 or 22 are entered; state 3
     * copies it into layer and cellIndex once the move animation ends.
     */
    public int              nextLayer,      // player target position
                            nextCell;

    /**
     * Set by reset and by state 17; state 1 consumes it and calls resetToStart, so each new
     * character begins at the start cell.
     */
    private boolean         needsInit;      // move the player to the start on next entry

    // -- Maze data -----------------------------------------------------------------

    public int              layerCount;     // number of layers
    /**
     * One byte per layer from the level header, so each dimension is at most 255.
     */
    public int              layerWidths[];  // layer column counts
    public int              layerHeights[]; // layer row counts

    /**
     * Each layer is a flat array of layerWidths * layerHeights bytes indexed by row * width +
     * column; passage bits link a cell to the same column and row in the neighbouring layer
     * through mapToPrevLayer and mapToNextLayer.
     */
    public byte[][]         cellFlags;      // segmented layers with their
                                            // cell contents (layer, rows*cols)

                                            // -- Cell contents -------------------
                                            // 0x01   wall top
                                            // 0x02   wall bottom
                                            // 0x04   wall right
                                            // 0x08   wall left
                                            // 0x10   passage to the previous layer
                                            // 0x20   passage to the next layer

    public byte[][]         cellMarks;      // travel information (opened walls
                                            // and passages, 0x80 visited)
    private byte[][]        reachMap;       // reachability

    /**
     * Read from the two bytes after the object list; reset, resetToStart and the trap check in
     * state 9 use it.
     */
    public int              startLayer;     // player start position
    public int              startCell;      //

    /**
     * Read from the header; state 6 loops over objLayers.length and state 13 over indices 0 to 8,
     * so a level needs at least nine objects.
     */
    private int             objectCount;    // number of objects
    public int[]            objLayers;      // where they are located (layer/cell)
    public int[]            objCells;
    /**
     * Objects whose layer or cell byte is 63 are loaded as gone with -1 coordinates; reset puts
     * every status back to 0.
     */
    public int[]            objStatus;      // 0 open, 1 collected, 2 gone

    /**
     * State 8 uses -2 to route to the trap check after a wall was opened, and state 7 switches on
     * this value to decide what to collect or open.
     */
    public int              selectedObject; // index of the object being collected,
                                            // -1 for a layer passage,
                                            // -2 for a wall

    public int[][]          distances;      // distance map from the exit
    /**
     * Taken from distances at the start cell after loading, so it is -1 when the exit cannot be
     * reached from the start.
     */
    public int              goalDistance;   // distance from the start to the exit

                                            // -- Characters -----------------------
    public boolean[]        unresolved;     // characters not used yet

    /**
     * Set from chosenCharacter in state 1 and set back to -1 in state 17, where it first indexes
     * unresolved.
     */
    public int              character;      // the one in play (0..3), -1 for none
    /**
     * Set in state 1 to 2, 3, 5 or 7 for characters 0 to 3 and compared with requiredKind in state
     * 18; any other character value keeps the previous progress.
     */
    private int             progress;

    /**
     * Index of the event object being handled (2, 6, 7 or 8); state 19 uses it as the object index
     * to retire.
     */
    public int              actionKind;     // type of event
    /**
     * Threshold set in state 13: 6 for object 6, 4 for object 7, 1 for object 8. With progress 2,
     * 3, 5 and 7, characters 0 and 1 pass only object 8, character 2 passes objects 7 and 8, and
     * character 3 meets all three thresholds, yet state 18 still fails it on kind 8.
     */
    private int             requiredKind;   // minimum progress needed

    /**
     * Outcome fixed on entry to state 18 and read back in update when that state's animation ends.
     */
    private boolean         successful;

    // -- Load state ----------------------------------------------------------------

    private int             bytesRead,
                            totalCells;
    /**
     * Open from a successful loadLevel until the last step of phase 2. bytesRead and totalCells
     * both count cells plus objects, so they become equal once every object has been read.
     */
    private InputStream     reader;
    /**
     * 0 allocates the next layer, 1 reads one cell of it, 2 reads one object or finishes, and 3
     * reports completion; loadLayer, loadCell and loadObject are the cursors kept between calls.
     */
    private int             loadPhase,
                            loadLayer,
                            loadCell,
                            loadObject;
    private byte            cellByte;

    public GameBoard()
    {
        snapshot = null;
    }

    // -- Level management ----------------------------------------------------------

    public final void reset()
    {
        // Clears travel marks and object statuses without rereading the file, puts both the
        // current and the target position on the start cell, and sets needsInit so the next state
        // 1 also returns to the start. Needs a finished load because it walks cellMarks and
        // objStatus.
        chosenCharacter  = 2;

        markAllUnresolved();

        // reset level
        for (int l = 0; l < layerCount; l++)
        {
            for (int c = 0; c < cellFlags[l].length; c++)
            {
                cellMarks[l][c] = 0;
            }
        }
        
        for (int s = 0; s < objectCount; s++)
        {
            objStatus[s] = 0;
        }

        character       = -1;
        layer           =
        nextLayer       = startLayer;
        cellIndex       =
        nextCell        = startCell;
        timeLeft        = 180;
        wasHit          =
        pendingTurn     = false;
        stepDelta       = 0;

        repaintNeeded   =
        animUp          = true;
        animDown        = false;
        ready           = true;        // reset to level start

        needsInit       = true;

        // Entry to state 6 only zeroes stepDelta; the arrival check for the start cell runs on the
        // next update.
        setState(6);
    }

    /**
     * Keeps column and row and re-indexes with the previous layer's width. Example: with widths 5
     * and 4, cell 12 is column 2, row 2 and maps to 2 + 2 * 4 = 10. Returns -1 on layer 0, which
     * setDistance and the trap check treat as no target.
     */
    public final int mapToPrevLayer(int l, int p)
    {
        int result = -1;

        if (l > 0)
        {
            result = p % layerWidths[l] +
                     p / layerWidths[l] * layerWidths[l - 1];
        }

        return result;
    }

    /**
     * Same mapping toward layer l + 1, returning -1 on the last layer.
     */
    public final int mapToNextLayer(int l, int p)
    {
        int result = -1;

        if (l < layerCount - 1)
        {
            result = p % layerWidths[l] +
                     p / layerWidths[l] * layerWidths[l + 1];
        }

        return result;
    }

    /**
     * Returns the first object marked collected (status 1) on the player's current cell, or -1;
     * open and gone objects are ignored.
     */
    public final int findSelectedObject()
    {
        // collected object at current layer/place
        for (int n = 0; n < objectCount; n++)
        {
            if ((layer == objLayers[n]) && (cellIndex == objCells[n]) &&
            (objStatus[n] == 1))
            {
                return n;
            }
        }
        return -1;
    }

    // -- Asynchronous loading ----------------------------------------------------------------

    public final boolean loadLevel(String fname)
    {
        // Reads the header byte by byte: a leading 1, the layer count, the object count, then
        // width and height per layer. It allocates every array except the per-layer cell arrays,
        // which loadNextChunk creates. Returns false for any other leading byte or on an
        // exception; on success the stream stays open for loadNextChunk.
        boolean result = false;

        totalCells = 0;
        bytesRead = 0;
        
        try
        {
            // getResourceAsStream returns null for a missing resource, so the read below throws,
            // the catch block runs and false is returned.
            reader = getClass().getResourceAsStream(fname);
            
            // read returns a value from 0 to 255, or -1 at end of stream, so counts and sizes are
            // limited to one byte each.
            if (reader.read() == 1)
            {
                layerCount = reader.read();
                layerWidths = new int[layerCount];
                layerHeights = new int[layerCount];
                cellFlags = new byte[layerCount][];
                cellMarks = new byte[layerCount][];
                reachMap = new byte[layerCount][];
                objectCount = reader.read();
                objLayers = new int[objectCount];
                objCells = new int[objectCount];
                objStatus = new int[objectCount];
                // Starts the progress total at one unit per object; the loop below adds one unit
                // per cell.
                totalCells = objectCount;

                for (loadLayer = 0; loadLayer < layerCount; loadLayer++)
                {
                    layerWidths[loadLayer] = reader.read();
                    layerHeights[loadLayer] = reader.read();
                    totalCells += layerWidths[loadLayer] * layerHeights[loadLayer];
                }

                // Resets the cursors so the first loadNextChunk call allocates layer 0.
                loadLayer = 0;
                loadPhase = 0;
                result = true;
            }
            else
            {
                reader.close();
                reader = null;
            }
        }
        catch (Exception e)
        {
            try { reader.close(); } catch (Exception ex) {}
        }

        return result;
    }

    /**
     * Performs one loading step per call and returns true only when phase 3 is reached or when an
     * exception occurs, after closing the stream, so true means finished rather than successful.
     * The call that reads the start position also builds the whole distance map and still returns
     * false, so callers keep calling until true.
     */
    public final boolean loadNextChunk()
    {
        boolean result = false;

        try
        {
            switch (loadPhase)
            {
                case 0:
                {
                    if (loadLayer < layerCount)
                    {
                        // All three arrays of a layer have the same size; phase 1 then fills the
                        // layer one byte per call.
                        cellFlags[loadLayer] = new byte[layerWidths[loadLayer] * layerHeights[loadLayer]];
                        cellMarks[loadLayer] = new byte[layerWidths[loadLayer] * layerHeights[loadLayer]];
                        reachMap[loadLayer] = new byte[layerWidths[loadLayer] * layerHeights[loadLayer]];
                        loadCell = 0;
                        loadPhase = 1;
                    }
                    else
                    {
                        loadObject = 0;
                        loadPhase = 2;
                    }
                    break;
                }

                case 1:
                {
                    if (loadCell < cellFlags[loadLayer].length)
                    {
                        cellByte = (byte)reader.read();
                        cellFlags[loadLayer][loadCell] = cellByte;
                        // Fresh marks for every loaded cell, so no travel state survives from a
                        // previous level.
                        cellMarks[loadLayer][loadCell] = 0;
                        loadCell++;
                        bytesRead++;
                    }
                    else
                    {
                        // A full layer goes back through phase 0, which allocates the next one or,
                        // after the last layer, moves on to phase 2.
                        loadLayer++;
                        loadPhase = 0;
                    }
                    break;
                }

                case 2:
                {
                    if (loadObject < objectCount)
                    {
                        objLayers[loadObject] = reader.read();
                        objCells[loadObject] = reader.read();

                        // A coordinate byte of 63 removes the object: it gets -1 coordinates,
                        // which are not a real cell, and status 2.
                        if (objLayers[loadObject] == 63 || objCells[loadObject] == 63)
                        {
                            objLayers[loadObject] = -1;
                            objCells[loadObject] = -1;
                            objStatus[loadObject] = 2;
                        }
                        else
                        {
                            objStatus[loadObject] = 0;
                        }

                        loadObject++;
                        bytesRead++;
                    }
                    else
                    {
                        // The start position follows the object list; after it the stream is
                        // closed and not read again.
                        startLayer = reader.read();
                        startCell = reader.read();
                        reader.close();
                        reader = null;

                        // calculate path to exit

                        // initialize distance map
                        int exitLayer = objLayers[3],
                            exitCell  = objCells[3];

                        // Object 3 is the source of the map: each cell's value counts the moves
                        // needed to reach it, and -1 marks cells not reached.
                        distances = new int[layerCount][];
                        for (int l = 0; l < layerCount; l++)
                        {
                            distances[l] = new int[layerWidths[l] * layerHeights[l]];
                        }

                        for (int l = 0; l < layerCount; l++)
                        {
                            for (int c = 0; c < distances[l].length; c++)
                            {
                                distances[l][c] = -1;
                            }
                        }

                        // Each pass scans every cell for the current distance d, gives unset
                        // neighbours d + 1 and then increments d; cells set during a pass are not
                        // expanded until the next pass because they hold d + 1. deltaDistance
                        // stays 1 and ends the loop on the first pass that finds no cell at d.
                        // Example on one wall-free layer of width 3 with the exit at cell 0: pass
                        // 0 sets cells 1 and 3 to 1, pass 1 sets cells 2, 4 and 6 to 2.
                        int distance        = 0;
                        distances[exitLayer][exitCell] = 0;
                        int deltaDistance   = 0;

                        // calculate distance map (every step costs a move)
                        while (deltaDistance == 0)
                        {
                            deltaDistance = 1;

                            for (int l = 0; l < layerCount; l++)
                            {
                                for (int c = 0; c < distances[l].length; c++)
                                {
                                    // spread from the cells of the current distance
                                    if (distances[l][c] == distance)
                                    {
                                        deltaDistance = 0;

                                        // Set for a cell holding object 4 or 5 whose cell on the
                                        // next layer has no distance yet; such a cell then never
                                        // passes its distance to its neighbours, passages or
                                        // linked cell, since each cell is expanded only in the
                                        // pass matching its own distance.
                                        boolean specialCase = false;

                                        int lWidth = layerWidths[l];
                                        byte cellContent = cellFlags[l][c];

                                        // a drop to the next layer only spreads
                                        // once the cell below has a distance

                                        if ((objLayers[4] == l && objCells[4] == c) ||
                                            (objLayers[5] == l && objCells[5] == c))
                                        {
                                            int upperLayer = l + 1,
                                                upperCell = mapToNextLayer(l, c);

                                            // On the last layer mapToNextLayer gives -1, so no
                                            // next-layer cell is read.
                                            if (upperLayer != -1 &&
                                                upperCell != -1)
                                            {
                                                specialCase = distances[upperLayer][upperCell] < 0;
                                            }
                                        }

                                        if (!specialCase) // avoid walls
                                        {
                                            // Each direction is blocked by the wall bit of this
                                            // cell and by the layer edge; left and right also test
                                            // the column so a step never wraps into the
                                            // neighbouring row. Example with width 4: cell 7 is
                                            // column 3, so 7 % 4 == 3 stops the step to cell 8.
                                            if (((cellContent & 0x01) == 0) &&
                                                (c >= lWidth))
                                            {
                                                setDistance(l,
                                                            c - lWidth,
                                                            distance + 1);
                                            }

                                            if (((cellContent & 0x02) == 0) &&
                                                (c < distances[l].length - lWidth))
                                            {
                                                setDistance(l,
                                                            c + lWidth,
                                                            distance + 1);
                                            }

                                            if (((cellContent & 0x04) == 0) &&
                                                (c < distances[l].length - 1) &&
                                                (c % lWidth != lWidth - 1))
                                            {
                                                setDistance(l,
                                                            c + 1,
                                                            distance + 1);
                                            }

                                            if (((cellContent & 0x08) == 0) &&
                                                (c > 0) && (c % lWidth != 0))
                                            {
                                                setDistance(l,
                                                            c - 1,
                                                            distance + 1);
                                            }

                                            // passages between layers

                                            if ((cellContent & 0x10) != 0)
                                            {
                                                // A passage bit sends the distance to the same
                                                // column and row in the adjacent layer; on layer 0
                                                // both arguments are -1 and setDistance ignores
                                                // them.
                                                setDistance(l - 1,
                                                            mapToPrevLayer(l, c),
                                                            distance + 1);
                                            }

                                            if ((cellContent & 0x20) != 0)
                                            {
                                                setDistance(l + 1,
                                                            mapToNextLayer(l, c),
                                                            distance + 1);
                                            }

                                            // the two linked cells lead to each other

                                            if ((objLayers[0] == l && objCells[0] == c))
                                            {
                                                // Linked cells pass distances both ways regardless
                                                // of character or object status, unlike the trap
                                                // check in state 9.
                                                setDistance(objLayers[1],
                                                            objCells[1],
                                                            distance + 1);
                                            }
                                            else if ((objLayers[1] == l && objCells[1] == c))
                                            {
                                                setDistance(objLayers[0],
                                                            objCells[0],
                                                            distance + 1);
                                            }
                                        }

                                        // Runs for every cell at distance d, special or not: if
                                        // the cell at the same position on the previous layer
                                        // holds object 4 or 5, that drop cell gets d + 1, since
                                        // dropping from it lands here. On layer 0 both values are
                                        // -1, matching a removed object's -1 coordinates, and
                                        // setDistance then writes nothing.
                                        int ppLayer = l - 1,
                                            ppCell  = mapToPrevLayer(l, c);

                                        if (ppLayer == objLayers[4] && ppCell == objCells[4] ||
                                            ppLayer == objLayers[5] && ppCell == objCells[5])
                                        {
                                            setDistance(ppLayer,
                                                        ppCell,
                                                        distance + 1);
                                        }
                                    }
                                }
                            }
                            distance++;
                        }

                        // The start cell's distance is the length of the shortest route to the
                        // exit, or -1 when none exists.
                        goalDistance = distances[startLayer][startCell];
                        loadPhase = 3;
                    }
                    break;
                }
                
                case 3:
                {
                    // Phase 3 is final: every later call returns true at once without reading.
                    result = true;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, such as an index out of range, ends loading: the stream is closed and
            // true is returned with the phase left where it stopped.
            try { reader.close(); } catch (Exception ex) {}
            result = true;
        }
        return result;
    }

    // -- Level setup ---------------------------------------------------------------

    private void setState(int _state)
    {
        // Runs the entry actions of the new state and then stores it; it never reads the current
        // state. States without a case, and every listed state except 2 and 6, clear animDone.
        switch (_state)
        {
            case 0:
            {
                needsRedraw = true;
                animDone    = false;
                gameOver    = true;
            }
            break;

            // Setting nextCell to cellIndex lets state 2 detect a blocked edge move by nextCell
            // staying equal to cellIndex.
            case 2:
            {
                pendingTurn = false;
                nextCell    = cellIndex;
            }
            break;

            case 3:
            {
                repaintNeeded =
                moveStarted   = true;
                animDone      = false;
            }
            break;

            // Falls through, so a drop also gets the redraw and animation reset of states 5, 10,
            // 11 and 12 after stopping any direction.
            case 22:
            {
                moveDirection = 0;
            }
            case 5:
            case 10:
            case 11:
            case 12:
            {
                needsRedraw = true;
                animDone    = false;
            }
            break;

            case 6:
            {
                stepDelta   = 0;
            }
            break;

            case 8:
            {
                pendingAction = true;
                animDone      = false;
            }
            break;

            // hasBonus anticipates the outcome that update applies once the animation ends: only
            // character 1 gains time here.
            case 14:
            {
                animDone    = false;
                animType    = 2;
                hasBonus    = (character == 1);
            }
            break;

            // Decides the event and its time change, which update applies after the animation.
            // Character 3 always fails kind 8. Failure costs 30; success on kind 8 gives 20, or 5
            // after wasHit; otherwise an object just collected (pendingTurn) gives 30 and other
            // successes 5. Example: character 2 (progress 5) arriving on object 7 (required 4) for
            // the first time gets 30.
            case 18:
            {
                animDone    = false;
                animType    = 1;
                successful  = (character != 3 || actionKind != 8) &&
                              progress >= requiredKind;

                if (!successful)
                {
                    if (character == 3)
                    {
                        wasHit    = true;
                        stepDelta = -30;
                    }
                    else
                    {
                        stepDelta = -30;
                    }
                }
                else if (actionKind == 8)
                {
                    if (!wasHit)
                    {
                        stepDelta = 20;
                    }
                    else
                    {
                        stepDelta = 5;
                    }
                }
                else if (pendingTurn)
                {
                    stepDelta   = 30;
                    pendingTurn = false;
                }
                else
                {
                    stepDelta = 5;
                }
                hasBonus = successful;
            }
            break;

            case 21:
            {
                needsRedraw = true;
                animDone    = false;
            }
            break;

            default:                animDone    = false;
            break;
        }
        // update dispatches on this value at its next call.
        state = _state;
    }

    // update and validate game logic
    public final void update()
    {
        // One call performs one step of the state machine. Waiting states (0, 3, 5, 8, 10 to 12,
        // 14 to 16 and 18 to 22) do nothing until animDone is true, while the others act at once
        // and chain to a state whose work runs on the next call.
        switch (state)
        {
            // game over or exit reached, waiting for the animation
            case 0:
            // Both end the run: once the final animation is done exitRequested is raised, and the
            // machine stays in this state.
            case 21:
            {
                if (animDone)
                {
                    animDone        = false;
                    exitRequested   = true;
                }
            }
            break;

            // re-entry into the game ----------------------------------------------------

            case 1:
            {
                // calculate level from menu
                character = chosenCharacter;

                // The progress chosen here decides which events the character can pass in state 18
                // (see requiredKind).
                switch (character)
                {
                    case 0:     progress = 2; break;
                    case 1:     progress = 3; break;
                    case 2:     progress = 5; break;
                    case 3:     progress = 7; break;
                }
                upHeld      =
                downHeld    =
                leftHeld    =
                rightHeld   = false;
                
                moveDirection    = 0;

                // Only the first entry after reset or after a character finished returns to the
                // start; a reset request from state 2 without needsInit resumes at the current
                // cell.
                if (needsInit)
                {
                    needsInit = false;
                    resetToStart();
                }
                
                started = true;
                // State 6 re-checks the current cell for passages and objects under the new
                // character.
                setState(6);
            }
            break;

            // repeating modal state, idle
            // until move/action/switch request
            case 2:
            {
                // Idle state, re-run on every update until input arrives; a reset request wins
                // over movement, and direction keys win over layer and switch requests.
                if (resetRequested)
                {
                    resetRequested = false;
                    setState(1);
                }
                else
                {
                    // Read before the direction branch and used only by the layer requests below.
                    byte cellFlag = cellFlags[layer][cellIndex];

                    if (upHeld)            
                    {
                        moveDirection = 1;
                        upHeld      =
                        downHeld    =
                        rightHeld   =
                        leftHeld    = false;
                    }
                    else if (downHeld)
                    {
                        moveDirection = 2;
                        upHeld      =
                        downHeld    =
                        rightHeld   =
                        leftHeld    = false;
                    }
                    else if (leftHeld)
                    {
                        moveDirection = 8;
                        upHeld      =
                        downHeld    =
                        rightHeld   =
                        leftHeld    = false;
                    }
                    else if (rightHeld)
                    {
                        moveDirection = 4;
                        upHeld      =
                        downHeld    =
                        rightHeld   =
                        leftHeld    = false;
                    }
                    else
                    {
                        moveDirection = 0;
                    }

                    // A wall bit in the current cell's flags blocks the move: if its mark is still
                    // clear, the wall is opened in state 4 at a cost of 10; if it is already
                    // marked, the key is dropped with no move and no cost.
                    if (moveDirection != 0)
                    {
                        if ((cellFlags[layer][cellIndex] & moveDirection) != 0) // wall in that direction
                        {
                            if ((cellMarks[layer][cellIndex] & moveDirection) == 0)
                            {
                                setState(4);
                            }
                            else
                            {
                                moveDirection = 0;
                            }
                        }
                        else
                        {
                            int direction   = moveDirection,
                                lWidth      = layerWidths[layer],
                                lHeight     = layerHeights[layer];

                            // Edge moves leave nextCell equal to cellIndex, because entry to state
                            // 2 set it so, and the check below then cancels the move. Example with
                            // width 4 and height 3: moving down from cell 9 (row 2) fails 9 < 8
                            // and nothing happens.
                            nextLayer = layer;

                            // evaluate boundaries of layer
                            switch (direction)
                            {
                                case 2:
                                {
                                    if (cellIndex < ((lHeight - 1) * lWidth))
                                    {
                                        nextCell = cellIndex + lWidth;
                                    }
                                }
                                break;

                                case 4:
                                {
                                    if ((cellIndex % lWidth) < (lWidth - 1))
                                    {
                                        nextCell = cellIndex + 1;
                                    }
                                }
                                break;

                                case 1:
                                {
                                    if (cellIndex >= lWidth)
                                    {
                                        nextCell = cellIndex - lWidth;
                                    }
                                }
                                break;

                                case 8:
                                {
                                    if ((cellIndex % lWidth) > 0)
                                    {
                                        nextCell = cellIndex - 1;
                                    }
                                }
                                break;
                            }

                            if (cellIndex != nextCell)
                            {
                                // State 3 runs the move animation and commits the new cell
                                // afterwards.
                                setState(3);
                            }
                            else
                            {
                                moveDirection = 0;
                            }
                        }
                    }
                    else if (prevLayerHeld)
                    {
                        prevLayerHeld = false;
                        // The passage bit alone allows the change; its opened mark in cellMarks is
                        // not required. The request is consumed either way.
                        if ((cellFlag & 0x10) != 0)
                        {
                            nextLayer = layer - 1;
                            nextCell  = mapToPrevLayer(layer, cellIndex);

                            setState(10);
                        }
                    }
                    else if (nextLayerHeld)
                    {
                        nextLayerHeld = false;
                        if ((cellFlag & 0x20) != 0)
                        {
                            nextLayer = layer + 1;
                            nextCell  = mapToNextLayer(layer, cellIndex);
                            
                            setState(11);
                        }
                    }
                    else if (switchHeld)
                    {
                        switchHeld = false;
                        // Allowed only when the pair has been collected and the player stands on
                        // one of its two cells; the player then jumps to the other one.
                        if (((objStatus[0] == 1) || (objStatus[1] == 1)) &&
                            (((cellIndex == objCells[0]) && (layer == objLayers[0])) ||
                            ((cellIndex == objCells[1]) && (layer == objLayers[1]))))
                        {
                            if (layer == objLayers[0] && cellIndex == objCells[0])
                            {
                                nextLayer = objLayers[1];
                                nextCell  = objCells[1];
                            }
                            else if (layer == objLayers[1] && cellIndex == objCells[1])
                            {
                                nextLayer = objLayers[0];
                                nextCell  = objCells[0];
                            }
                            
                            setState(12);
                        }
                    }
                }
            }
            break;

            // waiting until the player had reached the next cell
            case 3:
            {
                // Commit point of every move: walking, layer changes, switches and drops all end
                // here and re-enter state 6 at the new cell.
                if (animDone)
                {
                    animDone    = false;

                    cellIndex   = nextCell;
                    layer       = nextLayer;

                    setState(6);
                }
            }
            break;

            // open a wall from both sides, costs time
            case 4:
            {
                // Opens the wall in the chosen direction by marking it on both sides and charges
                // 10 time units. The neighbour gets the opposite bit (moving up marks the cell
                // above with bottom, moving right marks the next cell with left); the index check
                // keeps that write inside the layer array.
                int direction   = moveDirection,
                    lWidth      = layerWidths[layer];
 
                cellMarks[layer][cellIndex] |= direction;

                // mark tile from other side too
                int otherCell;
                int otherMark;

                switch (direction)
                {
                    case 1:
                        otherMark = 2;
                        otherCell = cellIndex - lWidth;
                        break;

                    case 2:
                        otherMark = 1;
                        otherCell = cellIndex + lWidth;
                        break;

                    case 4:
                        otherMark = 8;
                        otherCell = cellIndex + 1;
                        break;

                    case 8:
                        otherMark = 4;
                        otherCell = cellIndex - 1;
                        break;

                    default:
                        otherMark = 0;
                        otherCell = 0;
                        break;
                }

                if (otherCell >= 0 && otherCell < cellMarks[layer].length)
                {
                    cellMarks[layer][otherCell] |= otherMark;
                }
                
                // The cost goes through stepDelta, and penalties records the loss alongside the
                // time change.
                stepDelta = -10;
                timeLeft += stepDelta;
                penalties += stepDelta;

                if (timeLeft > 180)
                {
                    timeLeft = 180;
                }

                animUp = false;
                animDown = true;
                // -2 makes state 8 continue to the trap check instead of returning to state 6.
                selectedObject = -2;
                setState(8);
            }
            break;

            case 5:
            case 16:
            case 20:
            {
                // Reached after a trap (5), a failed object-2 event (16) or a failed graded event
                // (20); each ends the current character's run through state 17.
                if (animDone)
                {
                    animDone    = false;
                    setState(17);
                }
            }
            break;

            // arrived at a cell: open passages and collect objects
            case 6:
            {
                // Arrival runs as a loop 6, 7, 8, 6: each pass handles one unopened passage or one
                // open object, and the next pass no longer sees it because its mark or status has
                // changed. When nothing is left the cell is marked visited and state 13 acts on
                // collected objects there. Example: a cell with both passage bits unopened and
                // object 7 takes three passes (0x10, then 0x20, then object 7) before the fourth
                // marks it visited.
                byte tile = cellFlags[layer][cellIndex];

                if ((tile & 0x10) != 0 &&
                    (cellMarks[layer][cellIndex] & 0x10) == 0 ||
                    (tile & 0x20) != 0 &&
                    (cellMarks[layer][cellIndex] & 0x20) == 0)
                {
                    selectedObject = -1;
                    setState(7);
                }
                else
                {
                    boolean loop = false;
                    int currentObject;

                    // The loop increments currentObject once more after a match sets loop, hence
                    // currentObject - 1 below.
                    for (currentObject = 0;
                         currentObject < objLayers.length && !loop;
                         currentObject++)
                    {
                        if (objLayers[currentObject] == layer &&
                            objCells[currentObject] == cellIndex &&
                            objStatus[currentObject] == 0)
                        {
                            // Objects 0 and 1 fall into case 0, which breaks out without a match
                            // unless the character is 0; any other index falls into default and is
                            // taken.
                            switch (currentObject)
                            {
                                // the linked cells only count for character 0
                                case 1:
                                case 0: if (character != 0) break;
                                default: loop = true; break;
                            }
                        }
                    }
                    if (loop)
                    {
                        selectedObject = currentObject - 1;
                        // Marks this arrival as the collecting one; the time checks in states 13,
                        // 14 and 18 treat the collecting arrival differently only while it is
                        // still set.
                        pendingTurn    = true;

                        setState(7);
                    }
                    else
                    {
                        // 0x80 records a visit; the trap check in state 9 expands only from
                        // visited cells.
                        cellMarks[layer][cellIndex] |= 0x80;
                        setState(13);
                    }
                }
            }
            break;

            // Applies what state 6 selected and then always waits for an animation in state 8.
            // Collecting either linked cell collects both and gains 10.
            case 7:
            {
                int cellX, cellY;
                switch (selectedObject)
                {
                    case 0:
                    case 1: // the linked cells are collected together
                    {
                        objStatus[0] =
                        objStatus[1] = 1;

                        stepDelta     = 10;
                        rewards      += stepDelta;
                        timeLeft     += stepDelta;

                        if (timeLeft > 180)
                        {
                            timeLeft = 180;
                        }

                        animUp   = true;
                        animDown = false;
                    }
                    break;

                    // open the layer passage on both sides
                    case -1:
                    {
                        // Column and row of the current cell, so the passage mark can be written
                        // at the same place in the adjacent layer, which may have a different
                        // width. Example: cell 12 in a layer of width 5, with width 4 above, gives
                        // upper cell 2 + 2 * 4 = 10.
                        cellX = cellIndex % layerWidths[layer];
                        cellY = cellIndex / layerWidths[layer];

                        if ((cellFlags[layer][cellIndex] & 0x10) != 0 &&
                            (cellMarks[layer][cellIndex] & 0x10) == 0)
                        {
                            cellMarks[layer][cellIndex] |= 0x10;

                            // upperLayer is the previous layer, layer - 1; its matching cell gets
                            // the opposite bit 0x20 so the passage counts as opened from both
                            // sides.
                            int upperLayer = layer - 1,
                                upperCell = cellX +
                            cellY * layerWidths[upperLayer];

                            cellMarks[upperLayer][upperCell] |= 0x20;
                        }
                        else if ((cellFlags[layer][cellIndex] & 0x20) != 0 && 
                             ((cellMarks[layer][cellIndex] & 0x20) == 0))
                        {
                            cellMarks[layer][cellIndex] |= 0x20;

                            int lowerLayer = layer + 1,
                                lowerCell = cellX + cellY * layerWidths[lowerLayer];

                            cellMarks[lowerLayer][lowerCell] |= 0x10;
                        }
                    }
                    break;

                    default:
                    {
                        // Other objects become collected (status 1); state 13 then acts on them
                        // because its search looks for status 1.
                        objStatus[selectedObject] = 1;
                    }
                    break;
                }
                setState(8);
            }
            break;

            // Waits for the collection or wall animation, then returns to state 6 to look for more
            // work on the same cell, or goes to the trap check after a wall.
            case 8:
            {
                if (animDone)
                {
                    animDone    = false;

                    // after a wall was opened check whether the player is trapped
                    if (selectedObject == -2)
                    {
                        setState(9);
                    }
                    else
                    {
                        setState(6);
                    }
                }
            }
            break;

            // check whether the player is trapped
            case 9:
            {
                // Flood fill over reachMap from the player's cell: bit 0x01 marks a reached cell
                // and bit 0x02 a cell already expanded. Each round takes the first reached,
                // unexpanded cell in layer and index order. The fill only crosses cells that are
                // visited and have every wall marked, or that hold object 4 or 5; meeting any
                // other reached cell stops it with routeExists false, meaning exploration is still
                // possible.
                boolean trapped     = false;
                boolean checkOnly   = false;
                boolean routeExists = true;

                for (int l = 0; l < layerCount; l++)
                {
                    for (int c = 0; c < reachMap[l].length; c++)
                    {
                        reachMap[l][c] = 0;
                    }
                }

                // The fill starts from the player's current cell, which is always reached.
                int checkLayer = layer,
                    checkCell  = cellIndex;

                reachMap[checkLayer][checkCell] = 1;

                while (!checkOnly && routeExists)
                {
                    boolean tileFound = false;

                    for (int l = 0; l < layerCount && !tileFound; l++)
                    {
                        for (int c = 0; c < reachMap[l].length && !tileFound; c++)
                        {
                            if ((reachMap[l][c] & 0x01) != 0 &&
                                (reachMap[l][c] & 0x02) == 0)
                            {
                                tileFound = true;
                                checkLayer = l;
                                checkCell = c;
                            }
                        }
                    }
                    if (tileFound)
                    {
                        // evaluate boundaries of level
                        int cellCount  = cellFlags[checkLayer].length,
                            lWidth     = layerWidths[checkLayer];

                        // tileXtra is 1 on a cell holding object 4 or 5; such a cell never spreads
                        // to its neighbours on the same layer, while the passage and linked-cell
                        // rules below still apply.
                        byte tileFlags = cellFlags[checkLayer][checkCell],
                             tileData  = cellMarks[checkLayer][checkCell],
                             tileXtra  = (objLayers[4] == checkLayer && objCells[4] == checkCell) ||
                                         (objLayers[5] == checkLayer && objCells[5] == checkCell)
                                         ? (byte)1 : 0;

                        // (tileData & 0x0F) == (tileFlags & 0x0F) holds when every wall the cell
                        // has also carries its opened mark; for example, flags 0x05 (top and
                        // right) need 0x05 in the low nibble of the marks.
                        if ((tileData & 0x80) != 0 &&
                            ((tileData & 0x0F) == (tileFlags & 0x0F) ||
                             tileXtra != 0))
                        {
                            if (tileXtra == 0)
                            {
                                if (((tileFlags & 0x01) == 0) && (checkCell >= lWidth))
                                {
                                    reachMap[checkLayer][checkCell - lWidth] |= 0x01;
                                }

                                if (((tileFlags & 0x02) == 0) && (checkCell + lWidth < cellCount))
                                {
                                    reachMap[checkLayer][checkCell + lWidth] |= 0x01;
                                }

                                if (((tileFlags & 0x04) == 0) && (checkCell % lWidth + 1 < lWidth))
                                {
                                    reachMap[checkLayer][checkCell + 1] |= 0x01;
                                }

                                if (((tileFlags & 0x08) == 0) && (checkCell % lWidth > 0))
                                {
                                    reachMap[checkLayer][checkCell - 1] |= 0x01;
                                }
                            }

                            // Passages are followed from cellFlags alone, whether or not they have
                            // been opened.
                            if ((tileFlags & 0x10) != 0)
                            {
                                int upperCell = mapToPrevLayer(checkLayer, checkCell);

                                if (upperCell != -1)
                                {
                                    reachMap[checkLayer - 1][upperCell] |= 0x01;
                                }
                            }

                            if ((tileFlags & 0x20) != 0 || tileXtra != 0)
                            {
                                // A drop cell reaches the next layer even without a passage bit,
                                // matching the drop taken in state 13.
                                int lowerCell = mapToNextLayer(checkLayer, checkCell);

                                if (lowerCell != -1)
                                {
                                    reachMap[checkLayer + 1][lowerCell] |= 0x01;
                                }
                            }

                            // the linked cells connect once collected
                            // or always for character 0

                            if ((objLayers[0] == checkLayer && objCells[0] == checkCell))
                            {
                                if (objStatus[0] == 1 || character == 0)
                                {
                                    reachMap[objLayers[1]][objCells[1]] |= 0x01;
                                }
                            }
                            else if ((objLayers[1] == checkLayer && objCells[1] == checkCell))
                            {
                                if (objStatus[1] == 1 || character == 0)
                                {
                                    reachMap[objLayers[0]][objCells[0]] |= 0x01;
                                }
                            }
                            // Marks the cell expanded so the next round's scan moves on to another
                            // reached cell.
                            reachMap[checkLayer][checkCell] |= 0x02;
                        }
                        else
                        {
                            // a reachable cell is not fully explored yet,
                            // so there may still be a way out

                            routeExists = false;
                        }
                    }
                    else
                    {
                        // No reached cell is left to expand, so the fill is complete.
                        checkOnly = true;
                    }
                }

                // The player counts as trapped only when the fill finished without meeting an
                // unexplored cell and reached neither the start nor the exit. Being trapped ends
                // the character's run through state 5; otherwise running out of time ends the
                // game, and in all other cases play returns to idle.
                if ((reachMap[startLayer][startCell] & 0x01) == 0 &&
                    (reachMap[objLayers[3]][objCells[3]] & 0x01) == 0 &&
                    routeExists)
                {
                    trapped = true;
                }
                if (trapped)
                {
                    setState(5);
                }
                else if (timeLeft <= 0 && !unlimitedTime)
                {
                    setState(0);
                }
                else
                {
                    setState(2);
                }
            }
            break;

            // Layer changes (10, 11), switches (12) and drops (22) commit through state 3 after
            // their animation.
            case 10:
            case 11:
            case 12:
            case 22:
            {
                if (animDone)
                {
                    animDone    = false;
                    setState(3);
                }
            }
            break;

            // act on a collected object at the current cell
            case 13:
            {
                // Finds the first collected object (status 1) on the current cell among indices 0
                // to 8 and acts by index: 6, 7 and 8 start a graded event, 4 and 5 drop to the
                // next layer, 2 starts the event of state 14, and 3 ends the run through state 21.
                // Any other index, or no object at all, goes to the trap check.
                boolean checkOnly = false;
                int currentObject;

                for (currentObject = 0;
                     currentObject < 9 && !checkOnly;
                     currentObject++)
                {
                    if (objStatus[currentObject] == 1 &&
                        objLayers[currentObject] == layer &&
                        objCells[currentObject] == cellIndex)
                    {
                        checkOnly = true;
                    }
                }
                if (checkOnly)
                {
                    upHeld    =
                    downHeld  =
                    leftHeld  =
                    rightHeld = false;

                    // currentObject was incremented once past the match.
                    switch (currentObject - 1)
                    {
                        case 6: actionKind = 6;
                            requiredKind = 6;
                            setState(18);
                            break;

                        case 7: actionKind = 7;
                            requiredKind = 4;
                            setState(18);
                            break;

                        case 8: actionKind = 8;
                            requiredKind = 1;
                            setState(18);
                            break;

                        case 4:
                        // A drop object stays collected, so every later arrival drops again; only
                        // the arrival that collected it (pendingTurn) changes the time, +10 for
                        // character 2 and -20 for the others. On the last layer there is nothing
                        // below, and the trap check follows.
                        case 5: if (layer < layerCount - 1)
                        {                     
                            nextLayer = layer + 1;
                            if (pendingTurn)
                            {
                                pendingTurn = false;
                                if (character == 2)
                                {
                                    stepDelta = 10;

                                    rewards += stepDelta;
                                    animDown = false;
                                    animUp = true;
                                }
                                else
                                {
                                    stepDelta = -20;

                                    penalties += stepDelta;
                                    animDown = true;
                                    animUp = false;
                                }
                                timeLeft += stepDelta;

                                if (timeLeft > 180)
                                {
                                    timeLeft = 180;
                                }
                            }
                            else
                            {
                                stepDelta = 0;
                            }
                            nextCell = mapToNextLayer(layer, cellIndex);

                            setState(22);
                        }
                        else
                        {
                            setState(9);
                        }
                        break;

                        case 2: actionKind = 2;
                            setState(14);
                            break;

                        case 3: setState(21);
                            break;

                        default:setState(9); 
                            break;
                    }
                }
                else
                {
                    setState(9);
                }
            }
            break;

            // Only character 1 gains time from object 2: 20 on the collecting arrival and 5
            // otherwise, after which state 15 retires the object. Any other character loses 20,
            // and its run ends through states 16 and 17.
            case 14:
            {
                if (animDone)
                {
                    animDone = false;

                    if (character == 1)
                    {
                        if (pendingTurn)
                        {
                            pendingTurn = false;
                            stepDelta = 20;
                        }
                        else
                        {
                            stepDelta = 5;
                        }
                        animUp = true;
                        animDown = false;

                        setState(15);
                        rewards += stepDelta;
                    }
                    else
                    {
                        stepDelta = -20;
                        animUp = false;
                        animDown = true;

                        penalties += stepDelta;
                        setState(16);
                    }

                    timeLeft += stepDelta;

                    if (timeLeft > 180)
                    {
                        timeLeft = 180;
                    }
                }
            }
            break;

            case 15:
            {
                if (animDone)
                {
                    animDone    = false;
                    // Status 2 removes object 2 from every later search, since those searches only
                    // match status 0 or 1.
                    objStatus[2] = 2;
                    setState(6);
                }
            }
            break;

            // level left: mark its character as used
            case 17:
            {
                // needsInit makes the next state 1 put the new character at the start;
                // unresolved[character] requires a character from 0 to 3 here.
                needsInit = true;
                unresolved[character] = false;
                character = -1;

                // Reads as (timeLeft > 0 && !allResolved()) || unlimitedTime: play continues while
                // time and unused characters remain, or always with unlimited time. Example: with
                // timeLeft 40 and every character used, the game ends in state 0.
                if (timeLeft > 0 && !allResolved() || unlimitedTime)
                {
                    setState(2);
                    // ready is set after setState, which does not touch it.
                    ready = true;
                }
                else
                {
                    setState(0);
                }
            }
            break;

            // Applies the time change fixed on entry to state 18, clipped at 180; success retires
            // the object in state 19, while failure ends the run through states 20 and 17.
            case 18:
            {
                if (animDone)
                {
                    animDone            = false;
                    animUp              = successful;
                    animDown            = !successful;
                    timeLeft           += stepDelta;

                    if (timeLeft > 180)
                    {
                        timeLeft = 180;
                    }

                    if (successful)
                    {
                        rewards += stepDelta;
                        setState(19);
                    }
                    else
                    {
                        penalties += stepDelta;
                        setState(20);
                    }
                }
            }
            break;

            case 19:
            {
                if (animDone)
                {
                    animDone    = false;
                    // actionKind equals the event object's index (6, 7 or 8), so that object is
                    // retired.
                    objStatus[actionKind] = 2;

                    setState(6);
                }
            }
            break;

            default:
            break;
        }
    }

    /**
     * Moves both the current and the target position to the start cell read at load time, so no
     * half-done move survives.
     */
    public final void resetToStart()
    {
        layer            = startLayer;
        cellIndex        = startCell;
        nextLayer        = startLayer;
        nextCell         = startCell;
    }

    // -- Level state tracking ------------------------------------------------------

    public final boolean allResolved()
    {
        // Stops at the first unused character by setting n past the end; an empty array gives
        // true.
        boolean result = true;

        for (int n = 0; n < unresolved.length; n++)
        {
            if (unresolved[n])
            {
                result = false;
                n = unresolved.length;
            }
        }
        return result;
    }

    /**
     * Called by reset so that every character is available again.
     */
    public final void markAllUnresolved()
    {
        for (int l = 0; l < unresolved.length; l++)
        {
            unresolved[l] = true;
        }
    }

    /**
     * Swaps the two arrays element by element over a's length, so b must be at least as long; if
     * either is null nothing happens. Contents move while both array objects stay in place.
     */
    private static void swapIntArrays(int[] a, int[] b)
    {
        if (a != null && b != null)
        {
            for (int i = 0; i < a.length; i++)
            {
                int tmp = a[i];
                a[i] = b[i];
                b[i] = tmp;
            }
        }
    }

    /**
     * For each row of a, a missing row on one side is created with the other side's length before
     * the contents are swapped; b needs at least as many rows as a, and rows at least as long as
     * a's.
     */
    private final void swapCellArrays(byte[][] a, byte[][] b)
    {
        if (a != null && b != null)
        {
            for (int i = 0; i < a.length; i++)
            {
                if (a[i] == null)
                {
                    a[i] = new byte[b[i].length];
                }
                else if (b[i] == null)
                {
                    b[i] = new byte[a[i].length];
                }
                byte[] a2 = a[i];
                byte[] b2 = b[i];

                if (a2 != null && b2 != null)
                {
                    for (int j = 0; j < a2.length; j++)
                    {
                        byte tmp = a2[j];
                        a2[j] = b2[j];
                        b2[j] = tmp;
                    }
                }
            }
        }
    }

    /**
     * Writes v only into an unset (-1) cell and reports whether it did; because distances grow
     * pass by pass, the first value written is the shortest. A layer or cell of -1 means no
     * target.
     */
    private final boolean setDistance(int l, int c, int v)
    {
        boolean result = false;

        if (l != -1 && c != -1 &&
            distances[l][c] < 0)
        {
            distances[l][c] = v;
            result = true;
        }
        return result;
    }

    // places the objects 2, 6, 7 and 8 in a seeded random order on their positions
    public final void shuffleObjects(int seed)
    {
        // Reseeding App.random makes the order depend only on seed. Slot i stands for the position
        // held on entry by object 2, 6, 7 or 8 (i = 0 to 3); objects 2, 6 and 7 are placed in turn
        // on a free slot chosen by the random pick, and object 8 takes the slot left over.
        App.random.setSeed(seed);

        int[] slots = new int[4];
        int slot;

        for (slot = 0; slot < 4; slot++)
        {
            slots[slot] = -1;
        }

        for (int left = 4; left > 1; left--)
        {
            // pick is below left, the number of slots still free.
            int pick = Math.abs(App.random.nextInt()) % left;

            // Object 2 goes straight to slot pick because all four slots are free; later objects
            // start at the first free slot and step pick free slots onward, wrapping at 4.
            // Example: picks 1, 0, 1 give slots 6, 2, 8, 7.
            if (left != 4)
            {
                // step to the pick-th free slot
                for (slot = 0; slots[slot] != -1; slot++) {}

                for (int n = 0; n < pick; n++)
                {
                    if (++slot == 4)
                    {
                        slot = 0;
                    }
                    while (slots[slot] != -1)
                    {
                        if (++slot == 4)
                        {
                            slot = 0;
                        }
                    }
                }
            }

            switch (left)
            {
                case 2:
                    slots[slot] = 7;
                    break;

                case 3:
                    slots[slot] = 6;
                    break;

                case 4:
                    slots[pick] = 2;
                    break;

                default:
                    break;
            }
        }

        for (int i = 0; i < 4; i++)
        {
            if (slots[i] == -1)
            {
                slots[i] = 8;
            }
        }

        // Old positions are copied out first so that writing the new ones cannot overwrite a
        // position still to be read. Example: with slots 6, 2, 8, 7, object 6 takes object 2's old
        // position and object 2 takes object 6's.
        int[] layers = new int[4];
        int[] cells  = new int[4];

        for (int i = 0; i < 4; i++)
        {
            int obj;

            switch (i)
            {
                case 1:
                    obj = 6;
                    break;

                case 2:
                    obj = 7;
                    break;

                case 3:
                    obj = 8;
                    break;

                default:
                    obj = 2;
                    break;
            }
            layers[i] = objLayers[obj];
            cells[i]  = objCells[obj];
        }

        for (int i = 0; i < 4; i++)
        {
            int obj = slots[i];

            objLayers[obj] = layers[i];
            objCells[obj]  = cells[i];
        }
    }

    // -- Game state copy management ------------------------------------------------

    public final void saveState()
    {
        // Copies the live game into a new GameData field by field, including the static state and
        // ready; the two-dimensional tables get freshly allocated rows, and the null checks
        // allocate an array only where the new GameData has none. reachMap and the other static
        // flags are not saved.
        snapshot = new GameData(this);

        snapshot.state = state;
        snapshot.ready = ready;
        snapshot.timeLeft = timeLeft;
        snapshot.wasHit = wasHit;
        snapshot.pendingTurn = pendingTurn;
        snapshot.stepDelta = stepDelta;
        snapshot.penalties = penalties;
        snapshot.rewards = rewards;
        snapshot.cellIndex = cellIndex;
        snapshot.layer = layer;
        snapshot.nextLayer = nextLayer;
        snapshot.nextCell = nextCell;
        snapshot.needsInit = needsInit;
        snapshot.layerCount = layerCount;

        if (snapshot.layerWidths == null && layerWidths != null)
        {
            snapshot.layerWidths = new int[layerWidths.length];
        }
        for (int i = 0; i < layerWidths.length; i++)
        {
            snapshot.layerWidths[i] = layerWidths[i];
        }
        if (snapshot.layerHeights == null && layerHeights != null)
        {
            snapshot.layerHeights = new int[layerHeights.length];
        }
        for (int i = 0; i < layerHeights.length; i++)
        {
            snapshot.layerHeights[i] = layerHeights[i];
        }
        if (snapshot.cellFlags == null && cellFlags != null)
        {
            snapshot.cellFlags = new byte[cellFlags.length][];
        }
        for (int i = 0; i < cellFlags.length; i++)
        {
            snapshot.cellFlags[i] = new byte[cellFlags[i].length];
            for (int j = 0; j < cellFlags[i].length; j++)
            {
                snapshot.cellFlags[i][j] = cellFlags[i][j];
            }
        }
        if (snapshot.cellMarks == null && cellMarks != null)
        {
            snapshot.cellMarks = new byte[cellMarks.length][];
        }
        for (int i = 0; i < cellMarks.length; i++)
        {
            snapshot.cellMarks[i] = new byte[cellMarks[i].length];
            for (int j = 0; j < cellMarks[i].length; j++)
            {
                snapshot.cellMarks[i][j] = cellMarks[i][j];
            }
        }
        snapshot.startLayer = startLayer;
        snapshot.startCell = startCell;
        snapshot.objectCount = objectCount;
        if (snapshot.objLayers == null && objLayers != null)
        {
            snapshot.objLayers = new int[objLayers.length];
        }
        for (int i = 0; i < objLayers.length; i++)
        {
            snapshot.objLayers[i] = objLayers[i];
        }
        if (snapshot.objCells == null && objCells != null)
        {
            snapshot.objCells = new int[objCells.length];
        }
        for (int i = 0; i < objCells.length; i++)
        {
            snapshot.objCells[i] = objCells[i];
        }
        if (snapshot.objStatus == null && objStatus != null)
        {
            snapshot.objStatus = new int[objStatus.length];
        }
        for (int i = 0; i < objStatus.length; i++)
        {
            snapshot.objStatus[i] = objStatus[i];
        }
        snapshot.selectedObject = selectedObject;
        if (snapshot.distances == null && distances != null)
        {
            snapshot.distances = new int[distances.length][];
        }
        for (int i = 0; i < distances.length; i++)
        {
            snapshot.distances[i] = new int[distances[i].length];
            for (int j = 0; j < distances[i].length; j++)
            {
                snapshot.distances[i][j] = distances[i][j];
            }
        }
        snapshot.goalDistance = goalDistance;
        if (snapshot.unresolved == null && unresolved != null)
        {
            snapshot.unresolved = new boolean[unresolved.length];
        }
        for (int i = 0; i < unresolved.length; i++)
        {
            snapshot.unresolved[i] = unresolved[i];
        }
        snapshot.character = character;
        snapshot.progress = progress;
    }

    /**
     * Exchanges every value saved by saveState with the live one, so calling it twice restores the
     * first arrangement. Arrays are swapped element by element, so each array object keeps its
     * place and only its contents change; this needs a snapshot from saveState whose arrays are at
     * least as long as the live ones.
     */
    public final void swapWithSnapshot()
    {
        int tmp;

        // -- Screen states ---------------------
        tmp = snapshot.state;
        snapshot.state = state;
        state = tmp;
        boolean sb = snapshot.ready;
        snapshot.ready = ready;
        ready = sb;
        int sc = snapshot.timeLeft;
        snapshot.timeLeft = timeLeft;
        timeLeft = sc;
        boolean sd = snapshot.wasHit;
        snapshot.wasHit = wasHit;
        wasHit = sd;
        boolean se = snapshot.pendingTurn;
        snapshot.pendingTurn = pendingTurn;
        pendingTurn = se;
        int sf = snapshot.stepDelta;
        snapshot.stepDelta = stepDelta;
        stepDelta = sf;
        int sg = snapshot.penalties;
        snapshot.penalties = penalties;
        penalties = sg;
        int sh = snapshot.rewards;
        snapshot.rewards = rewards;
        rewards = sh;
        int si = snapshot.cellIndex;
        snapshot.cellIndex = cellIndex;
        cellIndex = si;
        int sj = snapshot.layer;
        snapshot.layer = layer;
        layer = sj;
        int sk = snapshot.nextLayer;
        snapshot.nextLayer = nextLayer;
        nextLayer = sk;
        int sl = snapshot.nextCell;
        snapshot.nextCell = nextCell;
        nextCell = sl;
        boolean sn = snapshot.needsInit;
        snapshot.needsInit = needsInit;
        needsInit = sn;
        int so = snapshot.layerCount;
        snapshot.layerCount = layerCount;
        layerCount = so;

        // -- Maze data -------------------------
        if (snapshot.layerWidths == null && layerWidths != null)
        {
            snapshot.layerWidths = new int[layerWidths.length];
        }
        swapIntArrays(layerWidths, snapshot.layerWidths);
        if (snapshot.layerHeights == null && layerHeights != null)
        {
            snapshot.layerHeights = new int[layerHeights.length];
        }
        swapIntArrays(layerHeights, snapshot.layerHeights);
        if (snapshot.cellFlags == null && cellFlags != null)
        {
            snapshot.cellFlags = new byte[cellFlags.length][];
        }
        swapCellArrays(cellFlags, snapshot.cellFlags);
        if (snapshot.cellMarks == null && cellMarks != null)
        {
            snapshot.cellMarks = new byte[cellMarks.length][];
        }
        swapCellArrays(cellMarks, snapshot.cellMarks);
        int sq = snapshot.startLayer;
        snapshot.startLayer = startLayer;
        startLayer = sq;
        int sr = snapshot.startCell;
        snapshot.startCell = startCell;
        startCell = sr;
        int ss = snapshot.objectCount;
        snapshot.objectCount = objectCount;
        objectCount = ss;
        if (snapshot.objLayers == null && objLayers != null)
        {
            snapshot.objLayers = new int[objLayers.length];
        }
        swapIntArrays(objLayers, snapshot.objLayers);
        if (snapshot.objCells == null && objCells != null)
        {
            snapshot.objCells = new int[objCells.length];
        }
        swapIntArrays(objCells, snapshot.objCells);
        if (snapshot.objStatus == null && objStatus != null)
        {
            snapshot.objStatus = new int[objStatus.length];
        }
        swapIntArrays(objStatus, snapshot.objStatus);
        int su = snapshot.selectedObject;
        snapshot.selectedObject = selectedObject;
        selectedObject = su;
        if (snapshot.distances == null && distances != null)
        {
            snapshot.distances = new int[distances.length][];
        }
        // A distance row that is null on either side is skipped by swapIntArrays, which is the
        // case for every row of a table created just above.
        for (int i = 0; i < distances.length; i++)
        {
            swapIntArrays(distances[i], snapshot.distances[i]);
        }
        int sv = snapshot.goalDistance;
        snapshot.goalDistance = goalDistance;
        goalDistance = sv;

        // -- Characters ------------------------
        if (snapshot.unresolved == null && unresolved != null)
        {
            snapshot.unresolved = new boolean[unresolved.length];
        }
        // Swapped inline in the same element-by-element way as swapIntArrays, because that helper
        // only takes int arrays.
        boolean[] a = unresolved;
        boolean[] b = snapshot.unresolved;

        if (a != null && b != null)
        {
            for (int i = 0; i < a.length; i++)
            {
                boolean tmpVal = a[i];
                a[i] = b[i];
                b[i] = tmpVal;
            }
        }
        tmp = snapshot.character;
        snapshot.character = character;
        character = tmp;
        tmp = snapshot.progress;
        snapshot.progress = progress;
        progress = tmp;
    }
}
