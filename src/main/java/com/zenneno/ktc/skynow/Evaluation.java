/*
 * Scores a 28-square board by adding learned weights over fixed lines of squares. Each of seven
 * line shapes reads its squares' values as base-5 digits to get a pattern index. getEvalValue
 * looks up each pattern's weight in the table for the current stage and returns the mean of the 71
 * weights. The tables start at zero and are filled from a binary stream by loadEvalDat, which puts
 * them back to zero if the read fails. checkEndGame cuts both scorers short with ±1, and
 * getEvalValueClassical gives a score without weights, built from the move's squares and
 * BoardModel.neighborMatrix.
 */
package com.zenneno.ktc.skynow;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * @file Evaluation.java
 * @brief 盤面評価値計算
 */

public class Evaluation {

    public static final double  ALPHA = 0.01;

    /**
     * Number of stage slices in each table; loadEvalDat reads all of them, while getEvalValue only
     * indexes stages 0 to 4.
     */
    public static final int STAGE = 20;

    /**
     * Each table is [stage][line][pattern]. The middle size is how many lines of that shape the
     * board has, and the last is 5 to the power of the squares per line: 625 for four squares,
     * 3125 for the five-square blocks.
     */
    private double[][][] evalHorizontal;
    private double[][][] evalVertical;
    private double[][][] evalBlock;
    private double[][][] evalDiagonalR;
    private double[][][] evalDiagonalL;
    private double[][][] evalZigzagH;
    private double[][][] evalZigzagV;


    /**
     * Allocates every table at full size before init, so loadEvalDat can fill them in place and
     * getEvalValue already works, giving 0 for any undecided board, before anything is loaded.
     */
    public Evaluation() {

        evalHorizontal = new double[STAGE][7][625];
        evalVertical = new double[STAGE][8][625];
        evalBlock = new double[STAGE][20][3125];
        evalDiagonalR = new double[STAGE][11][625];
        evalDiagonalL = new double[STAGE][10][625];
        evalZigzagH = new double[STAGE][8][625];
        evalZigzagV = new double[STAGE][7][625];

        init();
    }

    /**
     * Sets every weight in every stage to zero; loadEvalDat also calls it to undo a partial read.
     */
    private void init(){

        for(int stage=0; stage<STAGE; stage++){
            for(int i=0; i<7; i++){
                for(int j=0; j<625;j++){
                    evalHorizontal[stage][i][j] = 0f;
                }
            }
            for(int i=0; i<8; i++){
                for(int j=0; j<625;j++){
                    evalVertical[stage][i][j] = 0f;
                }
            }
            for(int i=0; i<20; i++){
                for(int j=0; j<3125;j++){
                    evalBlock[stage][i][j] = 0f;
                }
            }
            for(int i=0; i<11; i++){
                for(int j=0; j<625;j++){
                    evalDiagonalR[stage][i][j] = 0f;
                }
            }
            for(int i=0; i<10; i++){
                for(int j=0; j<625;j++){
                    evalDiagonalL[stage][i][j] = 0f;
                }
            }
            for(int i=0; i<8; i++){
                for(int j=0; j<625;j++){
                    evalZigzagH[stage][i][j] = 0f;
                }
            }
            for(int i=0; i<7; i++){
                for(int j=0; j<625;j++){
                    evalZigzagV[stage][i][j] = 0f;
                }
            }
        }
    }


    /**
     * Expects big-endian doubles, as DataInputStream.readDouble reads them, laid out stage by
     * stage, each stage table by table in the order below, each line's patterns in order. That is
     * 94,375 doubles per stage and 1,887,500 in all (15,100,000 bytes); any bytes after that are
     * not read. A null stream returns false and leaves the tables as they were.
     */
    public boolean loadEvalDat(InputStream inputPath){

        if(inputPath == null){
            return false;
        }

        try(DataInputStream dis = new DataInputStream(new BufferedInputStream(inputPath))){

            for(int stage=0; stage<STAGE; stage++){

                for(int i=0; i<7; i++){
                    for(int j=0; j<625;j++){
                        this.evalHorizontal[stage][i][j] = dis.readDouble();
                    }
                }
                for(int i=0; i<8; i++){
                    for(int j=0; j<625;j++){
                        this.evalVertical[stage][i][j] = dis.readDouble();
                    }
                }
                // Block patterns run 3125 per line, so this table is the bulk of each stage:
                // 62,500 of its 94,375 values.
                for(int i=0; i<20; i++){
                    for(int j=0; j<3125;j++){
                        this.evalBlock[stage][i][j] = dis.readDouble();
                    }
                }
                for(int i=0; i<11; i++){
                    for(int j=0; j<625;j++){
                        this.evalDiagonalR[stage][i][j] = dis.readDouble();
                    }
                }
                for(int i=0; i<10; i++){
                    for(int j=0; j<625;j++){
                        this.evalDiagonalL[stage][i][j] = dis.readDouble();
                    }
                }
                for(int i=0; i<8; i++){
                    for(int j=0; j<625;j++){
                        this.evalZigzagH[stage][i][j] = dis.readDouble();
                    }
                }
                for(int i=0; i<7; i++){
                    for(int j=0; j<625;j++){
                        this.evalZigzagV[stage][i][j] = dis.readDouble();
                    }
                }
            }

            // Closing dis also closes the caller's stream, on failure too. A failed read puts
            // every weight back to zero.
            return true;
        } catch (Exception ex){
            ex.printStackTrace();
            init();
            return false;
        }

    }

    /**
     * boardArray must hold at least 28 squares with values 0 to 4 so that every index stays below
     * its table size. The result is the mean of 71 weights, one lookup for each of the 7 + 8 + 20
     * + 11 + 10 + 8 + 7 lines.
     */
    public double getEvalValue(int[] boardArray, int day){

        int index_h[] = getIndexHorizontal(boardArray);
        int index_v[] = getIndexVertical(boardArray);
        int index_b[] = getIndexBlock(boardArray);
        int index_dr[] = getIndexDiagonalR(boardArray);
        int index_dl[] = getIndexDiagonalL(boardArray);
        int index_zh[] = getIndexZigzagH(boardArray);
        int index_zv[] = getIndexZigzagV(boardArray);
        double value = 0f;

        // Four days make one stage, capped at 4: day 9 gives stage 2, and day 30 gives 7, which is
        // cut to 4.
        int stage = day/4;

        if(stage > 4){
            stage = 4;
        }

        // A decided board returns exactly 1 or -1, before any weight is added and outside the
        // averaging below.
        value = checkEndGame(boardArray);
        if(value != 0f){
            return value;
        }

        for(int i=0; i<7; i++){
            value += evalHorizontal[stage][i][index_h[i]];
        }

        for(int i=0; i<8; i++){
            value += evalVertical[stage][i][index_v[i]];
        }

        for(int i=0; i<20; i++){
            value += evalBlock[stage][i][index_b[i]];
        }

        for(int i=0; i<11; i++){
            value += evalDiagonalR[stage][i][index_dr[i]];
        }

        for(int i=0; i<10; i++){
            value += evalDiagonalL[stage][i][index_dl[i]];
        }

        for(int i=0; i<8; i++){
            value += evalZigzagH[stage][i][index_zh[i]];
        }

        for(int i=0; i<7; i++){
            value += evalZigzagV[stage][i][index_zv[i]];
        }

        // Dividing by the line count, 71, turns the sum into the mean weight.
        return (value / 71);

    }


    /**
     * Returns 1 when squares 0-3 all hold 2 or 3, and -1 when squares 24-27 all hold 0 or 1.
     */
    public double checkEndGame(int[] boardArray){

        int count_1 = 0;
        int count_2 = 0;

        for(int i=0; i<4; i++){
            if((boardArray[i] == 3) || (boardArray[i] == 2)){
                count_1++;
            }
        }

        for(int i=24; i<28; i++){
            if((boardArray[i] == 1) || (boardArray[i] == 0)){
                count_2++;
            }
        }

        // The first four squares are tested first, so a board that meets both conditions scores 1.
        if(count_1 == 4){
            return 1f;
        }
        if (count_2 == 4){
            return -1f;
        }

        return 0f;

    }


    /**
     * Scores one move from its squares alone, without the tables. The board must already show the
     * moved piece on dst_square, because that value picks the side. The result is bpoint / 8,
     * positive for side 2 and negative for side 1.
     */
    public double getEvalValueClassical(int[] boardArray, int src_square, int dst_square){

        double value = checkEndGame(boardArray);
        if(value != 0f){
            return value;
        }

        int player =-1;
        // Values 2 and 3 count as side 2; any other value counts as side 1.
        if((boardArray[dst_square] == 2) || (boardArray[dst_square] == 3)){
            player = 2;
        }
        else{
            player = 1;
        }

        // Rows hold four squares, so square / 4 is the row, and the base score is 6 minus the rows
        // moved; moving from 5 to 1 crosses one row and starts at 5.
        int bpoint = 6 - Math.abs((src_square / 4) - (dst_square / 4));
        int g_start = 0;
        int g_end = 4;
        int friendly_start = 0;
        int friendly_end = 0;

        // Side 2 gains a point for leaving from squares 0-23, and side 1 for leaving from squares
        // 4-27.
        if(player == 2){
            friendly_start=0;
            friendly_end=24;
        } else {
            friendly_start=4;
            friendly_end=28;
        }

        for(int i=friendly_start; i<friendly_end; i++){
            if(src_square == i){
                bpoint++;
                break;
            }
        }

        // The goal row is squares 0-3 for side 2 and 24-27 for side 1; landing there adds a point.
        if(player == 2){
            g_start = 0;
            g_end = 4;
        } else {
            g_start = 24;
            g_end = 28;
        }

        for(int i=g_start; i<g_end; i++){
            if(dst_square == i){
                bpoint++;
                break;
            }
        }

        // Checks up to four neighbours from BoardModel.neighborMatrix, where -1 means no square.
        // The first neighbour whose value sums with the moved piece to 3 (0 with 3, or 1 with 2)
        // adds one point, and at most one.
        for(int i=0; i<4; i++){
            int toSquare = BoardModel.neighborMatrix[i][dst_square];
            if(toSquare == -1){
                continue;
            }

            if((boardArray[dst_square] + boardArray[toSquare]) == 3){
                bpoint++;
                break;
            }
        }

        // Example, when no end condition holds: side 2 moving 5 to 1 with no such pair scores 5 +
        // 1 + 1 = 7, giving 0.875; the same count for side 1 gives -0.875.
        if(player == 1){
            bpoint *= -1;
        }
        return bpoint / 8.0;
    }

    /**
     * Seven rows of four consecutive squares, each square one base-5 digit with the first square
     * least significant. Values 1, 0, 2, 0 on squares 0-3 give 1 + 0 + 50 + 0 = 51.
     */
    private int[] getIndexHorizontal(int[] boardArray){

        int[] index = new int[7];

        for(int i=0; i<7; i++){
            index[i] = 0;
            for(int j=0; j<4; j++){
                int m = (int)Math.pow(5, j);
                index[i] += boardArray[(i*4) + j] * m;
            }
        }

        return index;
    }

    /**
     * Each line takes squares i, i+8, i+16 and i+24, dropping any square past 27. For i from 4 to
     * 7 the fourth digit stays 0, so i = 5 reads 5, 13, 21.
     */
    private int[] getIndexVertical(int[] boardArray){

        int[] index = new int[8];

        for(int i=0; i<8; i++){
            index[i] = 0;
            for(int j=0; j<4; j++){
                int m = (int)Math.pow(5, j);
                int updateValue = (j*8) + i;

                if(updateValue < 28){
                    index[i] += boardArray[(j*8) + i] * m;
                }
            }
        }

        return index;
    }

    /**
     * Each block reads squares i, i+1, i+4, i+8 and i+9 as five base-5 digits; i = 0 reads 0, 1,
     * 4, 8, 9. When i % 8 is 7 all five shift back by 3, so with the right-edge rule below, i = 7
     * reads 4, 8, 12.
     */
    private int[] getIndexBlock(int[] boardArray){

        int[] index = new int[20];

        for(int i=0; i<20; i++){
            index[i] = 0;
            for(int j=0; j<5; j++){
                int m = (int)Math.pow(5, j);
                int updateValue = 0;

                if(j<2){
                    updateValue = i + j;
                }
                if(j==2){
                    updateValue = i + 4;
                }
                if(j>2){
                    updateValue = i + j + 5;
                }
                if((i % 8) == 7){
                    updateValue -= 3;
                }

                // Right-edge blocks (i % 4 == 3) leave out squares 1 and 4, past their rows' end.
                if(((i % 4) < 3) || ((j != 1) && (j != 4))){
                    index[i] += boardArray[updateValue] * m;
                }

            }
        }


        return index;
    }


    /**
     * Eleven lines in three groups, built from offsets with a few squares remapped. i = 0 reads 1,
     * 3, 8, 16; i = 4 reads 9, 12, 16; i = 7 reads 12, 16, 24, with the digit for 19 left at 0.
     */
    private int[] getIndexDiagonalR(int[] boardArray){

        int[] index = new int[11];

        for(int i=0; i<4; i++){
            index[i] = 0;
            for(int j=0; j<4; j++){
                int m = (int)Math.pow(5, j);
                int updateValue = i + j + 1;

                if(j==1){
                    updateValue += 2;
                }
                if(j==2){
                    updateValue += 5;
                }
                if(j==3){
                    updateValue += 7;
                }

                if(updateValue == 4){
                    updateValue = 3;
                }
                if(updateValue == 11){
                    updateValue = 16;
                }
                index[i] += boardArray[updateValue] * m;
            }
        }

        // Three-square lines over squares i+5, i+8 and i+12; the top digit stays 0, so these
        // indexes stay below 125.
        for(int i=4; i<7; i++){
            index[i] = 0;
            for(int j=0; j<3; j++){
                int m = (int)Math.pow(5, j);
                int updateValue = i + j + 5;

                if(j==1){
                    updateValue += 2;
                }
                if(j==2){
                    updateValue += 5;
                }
                index[i] += boardArray[updateValue] * m;
            }
        }

        for(int i=7; i<11; i++){
            index[i] = 0;
            for(int j=0; j<4; j++){
                int m = (int)Math.pow(5, j);
                int updateValue = i + j + 5;

                if(j==1){
                    updateValue += 3;
                }
                if(j==2){
                    updateValue += 5;
                }
                if(j==3){
                    updateValue += 8;
                }

                if(updateValue == 23){
                    updateValue = 24;
                }
                // Square 19 never counts here and its digit stays 0: i = 10 reads 15, then no
                // square, then 22 and 26.
                if(updateValue != 19){
                    index[i] += boardArray[updateValue] * m;
                }
            }
        }

        return index;
    }


    /**
     * Ten lines. For i from 0 to 2 the squares are i, i+4, i+9, i+13 (0, 4, 9, 13 for i = 0). For
     * i from 3 to 5 there are three squares, i+5, i+9, i+14. For i from 6 to 9 the squares are
     * i+5, i+10, i+14, i+19, with 11 remapped to 8 and 28 to 27, so i = 6 reads 8, 16, 20, 25 and
     * i = 9 reads 14, 19, 23, 27.
     */
    private int[] getIndexDiagonalL(int[] boardArray){

        int[] index = new int[10];

        for(int i=0; i<3; i++){
            index[i] = 0;
            for(int j=0; j<4; j++){
                int m = (int)Math.pow(5, j);
                int updateValue = i + j;

                if(j==1){
                    updateValue += 3;
                }
                if(j==2){
                    updateValue += 7;
                }
                if(j==3){
                    updateValue += 10;
                }

                index[i] += boardArray[updateValue] * m;
            }
        }

        for(int i=3; i<6; i++){
            index[i] = 0;
            for(int j=0; j<3; j++){
                int m = (int)Math.pow(5, j);
                int updateValue = i + j + 5;

                if(j==1){
                    updateValue += 3;
                }
                if(j==2){
                    updateValue += 7;
                }
                index[i] += boardArray[updateValue] * m;
            }
        }

        for(int i=6; i<10; i++){
            index[i] = 0;
            for(int j=0; j<4; j++){
                int m = (int)Math.pow(5, j);
                int updateValue = i + j + 5;

                if(j==1){
                    updateValue += 4;
                }
                if(j==2){
                    updateValue += 7;
                }
                if(j==3){
                    updateValue += 11;
                }

                if(updateValue == 11){
                    updateValue = 8;
                }
                if(updateValue == 28){
                    updateValue = 27;
                }

                index[i] += boardArray[updateValue] * m;
            }
        }

        return index;
    }


    /**
     * Eight four-square lines. The first four use i, i+1, i+3, i+5 with three remaps, so i = 0
     * reads 0, 1, 8, 5. The last four use i+15, i+17, i+20, i+21, so i = 4 reads 16, 21, 24, 25
     * and i = 7 reads 22, 19, 27, 23.
     */
    private int[] getIndexZigzagH(int[] boardArray){

        int[] index = new int[8];

        for(int i=0; i<4; i++){
            index[i] = 0;
            for(int j=0; j<4; j++){
                int m = (int)Math.pow(5, j);
                int updateValue = i;

                if(j==1){
                    updateValue += 1;
                }
                if(j==2){
                    updateValue += 3;
                }
                if(j==3){
                    updateValue += 5;
                }

                if((j == 1) && (updateValue == 4)){
                    updateValue = 7;
                }
                if((j == 2) && (updateValue == 3)){
                    updateValue = 8;
                }
                if((j == 3) && (updateValue == 8)){
                    updateValue = 11;
                }

                index[i] += boardArray[updateValue] * m;
            }
        }

        for(int i=4; i<8; i++){
            index[i] = 0;
            for(int j=0; j<4; j++){
                int m = (int)Math.pow(5, j);
                int updateValue = i + 15;

                if(j==1){
                    updateValue += 2;
                }
                if(j==2){
                    updateValue += 5;
                }
                if(j==3){
                    updateValue += 6;
                }

                if((j == 0) && (updateValue == 19)){
                    updateValue = 16;
                }
                if((j == 1) && (updateValue == 24)){
                    updateValue = 19;
                }
                if((j == 3) && (updateValue == 28)){
                    updateValue = 23;
                }
                index[i] += boardArray[updateValue] * m;
            }
        }

        return index;
    }

    /**
     * Seven lines. For i from 0 to 2 the base is i*8 and the squares are base-4, base, base+8 and
     * base+12, with out-of-range squares clamped to 1 or 25: i = 0 reads 1, 0, 8, 12 and i = 2
     * reads 12, 16, 24, 25.
     */
    private int[] getIndexZigzagV(int[] boardArray){

        int[] index = new int[7];

        for(int i=0; i<3; i++){
            index[i] = 0;
            for(int j=0; j<4; j++){
                int m = (int)Math.pow(5, j);
                int updateValue = i * 8;

                if(j==0){
                    updateValue -= 4;
                }
                if(j==2){
                    updateValue += 8;
                }
                if(j==3){
                    updateValue += 12;
                }

                if(updateValue < 0){
                    updateValue = 1;
                }
                if(updateValue > 27){
                    updateValue = 25;
                }
                index[i] += boardArray[updateValue] * m;
            }
        }

        // Here the base is (i-3)*8, the offsets are -5, -1, +7 and +11, and out-of-range squares
        // are clamped to 6, 3, 27 and 22: i = 3 reads 6, 3, 7, 11 and i = 6 reads 19, 23, 27, 22.
        for(int i=3; i<7; i++){
            index[i] = 0;
            for(int j=0; j<4; j++){
                int m = (int)Math.pow(5, j);
                int updateValue = (i - 3) * 8;

                if(j==0){
                    updateValue -= 5;
                }
                if(j==1){
                    updateValue -= 1;
                }
                if(j==2){
                    updateValue += 7;
                }
                if(j==3){
                    updateValue += 11;
                }

                if((j == 0) && (updateValue < 0)){
                    updateValue = 6;
                }
                if((j == 1) && (updateValue < 0)){
                    updateValue = 3;
                }
                if((j == 2) && (updateValue > 27)){
                    updateValue = 27;
                }
                if((j == 3) && (updateValue > 27)){
                    updateValue = 22;
                }

                index[i] += boardArray[updateValue] * m;
            }
        }

        return index;
    }


    // List to Array
    private int[] toIntArray(List<Integer> list){
        // Unboxes each element in list order into an array of the same length; a null element
        // throws NullPointerException.
        int[] ret = new int[list.size()];
        for(int i = 0;i < ret.length;i++){
            ret[i] = list.get(i);
        }
        return ret;
    }
}
