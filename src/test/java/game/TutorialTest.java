/*
 * Plays all seven lessons with a small driver. playLesson polls GameScreen2.state and answers each
 * screen with the key that the current tutorialStep needs, until the lesson list (state 19)
 * returns. Two tables map steps to the wanted character and to a board move. Steps 26 and 49 take
 * BACK, step 56 walks to object 3, and any other step waiting on the board takes FIRE. Each lesson
 * must go from score 0 to 1, and RIGHT then selects the next one.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {

    /** The character that the step waiting in the character choice asks for, -1 for any. */
    private static int character(int step) {
        // Steps left out of this table accept any character, so the current selection is taken
        // with FIRE.
        switch (step) {
        case 2: case 16: case 24: case 51:
            return 2;
        case 19:
            return 1;
        case 28:
            return 0;
        case 35: case 46:
            return 3;
        default:
            return -1;
        }
    }

    /**
     * Board move for each step that waits for a key. -1 lets playLesson fall through to BACK,
     * walkTo or FIRE.
     */
    private static int direction(int step) {
        switch (step) {
        case 2: case 7: case 11: case 16: case 19: case 24: case 25: case 36: case 38: case 40:
            return Phone.UP;
        case 3: case 6: case 51:
            return Phone.LEFT;
        case 5: case 28:
            return Phone.DOWN;
        case 47:
            return Phone.RIGHT;
        default:
            return -1;
        }
    }

    /** Goes through the steps of the lesson that is open until the lesson list is back. */
    private static void playLesson() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // A single deadline covers the whole lesson, and the assertion message names the step it
        // stalled on.
        while (GameScreen2.state != 19) {
            assertTrue("step " + GameScreen2.tutorialStep, System.currentTimeMillis() < end);
            // The step is read before acting so that the board case can tell whether settle has
            // already moved the tutorial on.
            int step = GameScreen2.tutorialStep;
            switch (GameScreen2.state) {
            case 21:
                Phone.press(Phone.OK);
                break;
            case 16:
                int wanted = character(step);
                if (wanted >= 0) {
                    while (Phone.canvas().charMenu.selected.id != wanted) {
                        Phone.press(Phone.RIGHT);
                    }
                }
                Phone.press(Phone.FIRE);
                break;
            case 17:
                // In the ingame menu the driver always moves DOWN to item 1 and takes it.
                while (Phone.canvas().ingameMenu.selected.id != 1) {
                    Phone.press(Phone.DOWN);
                }
                Phone.press(Phone.FIRE);
                break;
            case 23:
                Phone.press(Phone.FIRE);
                break;
            case 4:
                // settle answers cards and messages first. The driver presses a key only if the
                // board then waits for a move (GameBoard.state 2) on the same step; otherwise the
                // next pass reads the new state.
                Phone.settle();
                if (GameScreen2.state == 4 && GameBoard.state == 2 && step == GameScreen2.tutorialStep) {
                    if (direction(step) >= 0) {
                        Phone.press(direction(step));
                    } else if (step == 26 || step == 49) {
                        Phone.press(Phone.BACK);
                    } else if (step == 56) {
                        GameBoard board = Phone.board();
                        // Step 56 is completed by reaching the cell of object 3 along a shortest
                        // way.
                        Phone.walkTo(board.objLayers[3], board.objCells[3]);
                    } else {
                        Phone.press(Phone.FIRE);
                    }
                }
                break;
            default:
                // Other states pass on their own, so the loop just waits for the next one.
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void everyLessonRunsFromItsTextThroughItsStepsAndIsMarkedDone() throws Exception {
        Phone.toMainMenu();
        Phone.toLessons();
        Phone.press(Phone.FIRE);
        Phone.await(20);
        // The lesson's text screen shows the selected list entry's lines.
        assertEquals(Phone.canvas().levelSelectMenu.selected.lines, Phone.canvas().extraLines);
        // BACK leaves the text without starting, and the loop below then plays every lesson from
        // the list.
        Phone.press(Phone.BACK);
        Phone.await(19);
        for (int lesson = 0; lesson < 7; ++lesson) {
            assertEquals(lesson, Phone.canvas().levelSelectMenu.selected.id);
            // A score of 0 before and 1 after is how a lesson is expected to be marked not done
            // and done.
            assertEquals(0, GameScreen2.highScores[lesson]);
            Phone.press(Phone.FIRE);
            Phone.await(20);
            Phone.press(Phone.OK);
            Phone.await(21);
            playLesson();
            assertEquals(1, GameScreen2.highScores[lesson]);
            // RIGHT selects the next lesson, and the check at the top of the loop expects ids 0 to
            // 6 in turn.
            Phone.press(Phone.RIGHT);
        }
    }
}
