package com.zenneno.ktc.skynow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

/** The rules the games rest on. Cells are 0-based here, 1-based in record strings. */
public class BoardModelTest {

    /** A whole game that Day wins 4 - 2 (level 3 against itself). */
    static final String DAY_WINS = "17>16\n10>17\n21>13\n17>21\n16>10\n6>16\n20>15\n16>20\n15>6\n"
            + "5>14\n18>15\n12>16\n15>12\n8>15\n12>8\n16>17\n13>12\n9>16\n12>5\n2>9\n5>2\n16>18\n"
            + "22>13\n18>22\n24>18\n20>24\n28>20\n24>28\n10>5\n7>16\n20>10\n14>24\n18>14\n11>18\n"
            + "14>11\n4>7\n11>4\n7>11\n19>14\n15>19\n14>7\n11>14\n13>11\n14>20\n23>13\n17>23\n"
            + "13>12\n16>17\n27>13\n17>27\n26>15\n19>26\n25>19\n22>25\n";

    @Test
    public void checkLimitsTheNextMoveToTheCheckedDiscs() {
        BoardModel board = new BoardModel();
        assertEquals(15, board.move(20, BoardModel.DIR_TOP_LEFT));  // lands beside Day's 11

        assertTrue(board.isChecked());
        assertArrayEquals(new int[] {11, -1, -1, -1}, board.getCheckedPos());
        assertEquals(BoardModel.PLAYER_WHITE, board.getPlayer());
        assertFalse(board.isSelectable(8));
        assertEquals(-1, board.move(8, BoardModel.DIR_BTM_RIGHT));  // legal but for the check
        int dir = 0;
        while (!board.getMovableDirections(11)[dir]) dir++;
        assertTrue(board.move(11, dir) >= 0);
        assertEquals(BoardModel.PLAYER_BLACK, board.getPlayer());
    }

    @Test
    public void pathsBounceOffWallsAndCorners() {
        BoardModel board = new BoardModel();
        assertEquals(15, board.move(16, BoardModel.DIR_TOP_LEFT));
        assertTrue(board.getWayPoints().contains(new Point(0, 4)));   // left wall
        assertTrue(board.getWayPoints().contains(new Point(4, 0)));   // top wall

        board = new BoardModel();
        assertEquals(13, board.move(19, BoardModel.DIR_BTM_RIGHT));
        assertEquals(new Point(9, 7), board.getWayPoints().get(1));  // corner: twice
        assertEquals(new Point(8, 8), board.getWayPoints().get(2));

        assertEquals(-1, new BoardModel().move(24, BoardModel.DIR_BTM_LEFT));  // path ends
    }

    @Test
    public void fourPointsWinAndNothingMovesAfter() {
        BoardModel board = new BoardModel();
        assertEquals(54, board.loadHistoryStringShort(DAY_WINS));

        assertTrue(board.isEndGame());
        assertEquals(BoardModel.PLAYER_WHITE, board.getWinner());
        assertEquals(4, board.getWhitePoints());
        assertEquals(2, board.getBlackPoints());
        for (int pos = 0; pos < 28; pos++) assertFalse(board.isSelectable(pos));
    }

    @Test
    public void shortHistoryRoundTripsAndReportsItsFirstBadRow() {
        BoardModel board = new BoardModel();
        board.loadHistoryStringShort(DAY_WINS);
        assertEquals(DAY_WINS, board.getHistoryStringShort());

        assertEquals(1, board.loadHistoryStringShort("17>16\nnot a move\n21>13\n"));
        assertEquals(1, board.getHistoryIndex());
        assertEquals(1, board.loadHistoryStringShort("17>16\n1>28\n"));   // no path from 1 to 28
        assertEquals(1, board.loadHistoryStringShort("17>16\n30>26\n"));  // no cell 30
        assertEquals(1, board.loadHistoryStringShort("17>16\n21>x\n"));
    }

    /** Weights on the block patterns alone (stage 0, weight = pattern code): each cell counts. */
    @Test
    public void everyCellCountsInTheBlockPatterns() {
        ByteBuffer weights = ByteBuffer.allocate(15100000);
        for (int block = 0; block < 20; block++) {
            for (int code = 0; code < 3125; code++) {
                weights.putDouble((15 * 625 + block * 3125 + code) * 8, code);
            }
        }
        Evaluation evaluation = new Evaluation();
        assertTrue(evaluation.loadEvalDat(new ByteArrayInputStream(weights.array())));

        double start = evaluation.getEvalValue(BoardModel.initState, 0);
        for (int pos = 0; pos < 28; pos++) {
            int[] board = BoardModel.initState.clone();
            board[pos] = (board[pos] == BoardModel.BLANK) ? BoardModel.BLACK_MALE : BoardModel.BLANK;
            assertNotEquals("cell " + pos, start, evaluation.getEvalValue(board, 0), 0);
        }
    }

    @Test
    public void timeOutEndsTheGameForTheOtherSide() {
        BoardModel board = new BoardModel();
        board.setIsTimeExpiredBlack();
        assertTrue(board.isEndGame());
        assertEquals(BoardModel.PLAYER_WHITE, board.getWinner());
    }

    @Test
    public void inCheckTheComputerOnlyMovesACheckedDisc() {
        for (int level = 1; level <= 4; level++) {
            BoardModel board = new BoardModel();
            board.move(20, BoardModel.DIR_TOP_LEFT);    // checks Day's 11
            board.setComputerLevel(level);
            assertTrue(board.moveAI() >= 0);
            assertEquals(11, board.getPreviousPos());
        }
    }

    @Test
    public void theComputerTakesAWinningMove() {
        BoardModel board = new BoardModel();
        board.loadHistoryStringShort(DAY_WINS.substring(0, DAY_WINS.lastIndexOf("22>25")));
        board.setComputerLevel(3);

        board.moveAI();
        assertTrue(board.isEndGame());
        assertEquals(BoardModel.PLAYER_WHITE, board.getWinner());
    }

    /** Day has three discs home and threatens the fourth; the search (level 4) must stop it. */
    @Test
    public void theComputerStopsAWinThatDayThreatens() {
        String record = "19>14\n2>13\n26>16\n8>26\n16>2\n5>16\n20>5\n4>8\n25>4\n7>20\n28>15\n20>28\n27>20\n16>25\n";
        for (int run = 0; run < 3; run++) {  // a wrong search still stops it now and then
            BoardModel board = new BoardModel();
            board.loadHistoryStringShort(record);
            board.setComputerLevel(4);
            assertTrue(board.moveAI() >= 0);

            String afterNight = board.getHistoryStringShort();
            for (int pos = 0; pos < 28; pos++) {
                for (int dir = BoardModel.DIR_TOP_LEFT; dir <= BoardModel.DIR_BTM_LEFT; dir++) {
                    BoardModel copy = new BoardModel();
                    copy.loadHistoryStringShort(afterNight);
                    if (copy.isSelectable(pos) && copy.move(pos, dir) >= 0) {
                        assertFalse("Day wins from " + (pos + 1), copy.isEndGame());
                    }
                }
            }
        }
    }
}
