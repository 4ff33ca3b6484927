package com.zenneno.ktc.skynow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Minimax search with alpha-beta cutoffs on a 28-cell board. Cell value 4 is empty, 0 and 1 are
 * day pieces, 2 and 3 are night pieces. Night maximises the evaluation and day minimises it.
 */
public class MoveAI {

    private Evaluation mEvaluation;
    private boolean mIsRandomMove;

    public MoveAI(Evaluation evaluation) {
        mEvaluation = evaluation;
        mIsRandomMove = false;
    }

    public void setRandomMove(boolean randomMove) {
        mIsRandomMove = randomMove;
    }

    /**
     * 一番良いと思われる手を選択する
     *
     * @param board board data
     * @param side 1:DAY, 2:NIGHT
     * @param isPosChecked 自軍の動く駒を決定する時にtrue
     * @param checkedPos 相手の駒を取る位置の配列[-1, 15, 11, -1]
     *     0 -- 3
     *     |    |
     *     1 -- 2
     *   等を示す。添字はint[] getPosWillBeChecked() の結果に一致
     *
     * @return  1手の指し手(src, dst, eval)
     */
    public Candidate getPerfectMove(int[] board, int side, boolean isPosChecked, int[] checkedPos) {
        // With Integer.MAX_VALUE the depth is never reached in practice, so recursion ends only at
        // a finished game or in random mode.
        return getBestMove(board, side, isPosChecked, checkedPos, 0, Integer.MAX_VALUE);
    }

    /**
     * 一番良いと思われる手を選択する
     *
     * @param board board data
     * @param side 1:DAY, 2:NIGHT
     * @param isPosChecked 自軍の動く駒を決定する時にtrue
     * @param checkedPos 相手の駒を取る位置の配列[-1, 15, 11, -1]
     * 0 -- 3
     * |    |
     * 1 -- 2
     * 等を示す。添字はint[] getPosWillBeChecked() の結果に一致
     * @param currentDepth 再帰呼び出しの深さのカウント
     * @param limitDepth 最大深さ
     *
     * @return  1手の指し手(src, dst, eval)
     */
    public Candidate getBestMove(int[] board, int side, boolean isPosChecked, int[] checkedPos, int currentDepth, int limitDepth) {
        // The initial window -1.0..1.0 assumes evaluations stay within that range.
        return getBestMove(board, side, isPosChecked, checkedPos, currentDepth, limitDepth, -1.0, 1.0);
    }

    /**
     * 一番良いと思われる手を選択する
     *
     * @param board board data
     * @param side 1:DAY, 2:NIGHT
     * @param isPosChecked 自軍の動く駒を決定する時にtrue
     * @param checkedPos 相手の駒を取る位置の配列[-1, 15, 11, -1]
     * 0 -- 3
     * |    |
     * 1 -- 2
     * 等を示す。添字はint[] getPosWillBeChecked() の結果に一致
     * @param currentDepth 再帰呼び出しの深さのカウント
     * @param limitDepth 最大深さ
     * @param alpha AlphaBeta法
     * @param beta AlphaBeta法
     *
     * @return  1手の指し手(src, dst, eval)
     */
    public Candidate getBestMove(int[] board, int side, boolean isPosChecked, int[] checkedPos, int currentDepth, int limitDepth, double alpha, double beta) {

        List<Candidate> candidateList = new ArrayList<>();
        List<Integer> srcPos = new ArrayList<>();
        List<Integer> dstPos = new ArrayList<>();

        // Leaf node: the NO_POS positions are replaced by the caller through setSrcDstPos.
        if (limitDepth == 0) {
            double eval = mEvaluation.getEvalValue(board, currentDepth);
            return new Candidate(BoardModel.NO_POS, BoardModel.NO_POS, eval);
        }

        // Right after a pairing move, the side to move may only move the pieces at checkedPos.
        if (isPosChecked) {
            // 相手の駒を取ってできる自軍のピース(sx)を探す。
            for (int i = 0; i < 4; i++) {   // 4 : 方角の最大数
                if (checkedPos[i] != BoardModel.NO_POS) {
                    srcPos.add(checkedPos[i]);
                }
            }
        } else {
            //  自軍の駒を探す
            for (int i = 0; i < 28; i++) {   //  28: 盤のposition最大数
                if (board[i] != BoardModel.BLANK) {
                    int playerID = (board[i] < 2 ? 1 : 2);   //  1:day, 2:night
                    if (playerID == side) {
                        srcPos.add(i);
                    }
                }
            }
        }

        // 進める先を決定する
        // 空いている場所を探す
        for (int i = 0; i < 28; i++) {   // 28
            if (board[i] == BoardModel.BLANK) {
                dstPos.add(i);
            }
        }

        // 以下の条件をチェックする
        //  (1) はじめに自身の駒を選択する
        //  (2)  見つかった駒の進める先を選択する
        //  (3) その場合で一番良い評価値を採用する

        double alpha_ = alpha;  // AlphaBeta法のalpha値
        double beta_ = beta;    // AlphaBeta法のbeta値

        boolean endLoop = false;
        for(int src = 0; src < srcPos.size() && !endLoop; src++) { //  srcに駒が無くなるまでループ
            for (int dst = 0; dst < dstPos.size(); dst++) {
                int sx = srcPos.get(src);
                int ex = dstPos.get(dst);

                if (isMovable(board, sx, ex)) { // n手として進める先として正しいか確認
                    // 盤面をコピーして駒を動かす
                    int[] boardData_ = board.clone();   // boardDataの値をコピーする
                    boardData_[ex] = boardData_[sx];
                    boardData_[sx] = BoardModel.BLANK;

                    Candidate candidate;
                    int side_ = ( side == 2 ? 1 : 2 );    // 1,2が変わる

                    // Neighbours of ex whose value plus the moved piece's value is 3 become the
                    // only cells the opponent may move from next.
                    int[] checkPos_ = getPosWillBeChecked(boardData_, ex);  // アップデートされたexを反映

                    double eval;
                    // Random mode scores a single ply with the classical evaluator and does not
                    // recurse.
                    if (mIsRandomMove) {
                        eval = mEvaluation.getEvalValueClassical(boardData_, sx, ex);
                        candidate = new Candidate(sx, ex, eval);
                    } else {
                        // 勝利条件をチェックする
                        eval = mEvaluation.checkEndGame(boardData_);
                        // checkEndGame returns 0.0 while there is no result yet.
                        if (eval == 0.0) {
                            // 続ける
                            candidate = getBestMove(boardData_, side_, willBeChecked(checkPos_), checkPos_, currentDepth + 1, limitDepth - 1, alpha_, beta_);
                            eval = candidate.getEval();
                        } else {
                            // 勝敗が付いた
                            candidate = new Candidate(sx, ex, eval);
                        }
                    }
                    // 移動の可能性のある指し手を全て記録する
                    candidate.setSrcDstPos(sx, ex);
                    candidateList.add(candidate);

                    // AlphaBeta法
                    if (side == 1) {
                        if (eval < beta_) {
                            beta_ = eval;
                        }
                        if (eval < alpha) {
                            endLoop = true; // 打ち切り
                            break;
                        }
                    } else {
                        if (eval > alpha_) {
                            alpha_ = eval;
                        }
                        if (eval > beta) {
                            endLoop = true; // 打ち切り
                            break;
                        }
                    }

                }
            }
        }
        // 指し手が無かった場合
        if (candidateList.size() == 0) {
            // 相手の駒を取らずに自軍の動く駒を選ぶ
            if (isPosChecked) {
                return getBestMove(board, side, false, checkedPos, currentDepth, limitDepth, alpha, beta);
            }
            // 動かせる駒が無いためスキップする
            int side_ = ( side == 2 ? 1 : 2 );  // 1,2が変わる
            return getBestMove(board, side_, false, checkedPos, currentDepth, limitDepth, alpha, beta);
        }

        // Collections.sort is stable, so shuffling first makes ties in eval come out in random
        // order.
        Collections.shuffle(candidateList);
        Collections.sort(candidateList);

        // Night takes the highest eval and day the lowest.
        if (side == 2) { // 夜側
            return candidateList.get(candidateList.size() - 1);   // valueが一番大きいものを取り出す
        }
        // 昼側
        return candidateList.get(0);    // valueが一番小さいものを取り出す
    }


    /**
     * 相手のピースが取られる間際か確認する
     *
     * @param boardData board data
     * @param position  position
     *
     * @return 相手のピースが取られる間際か否か
     */
    public boolean willBeChecked(int[] boardData, int position) {

        return willBeChecked(getPosWillBeChecked(boardData, position));
    }
    /**
     *  間に挟んで取れる位置があるか否か
     *
     * @param checkedPos 相手の駒を取る位置の配列[-1, 15, 11, -1]
     *  0 -- 3
     *  |    |
     *  1 -- 2
     *   等を示す。添字はint[] getPosWillBeChecked() の結果に一致
     *
     * @return 相手のピースが取られる間際か否か
     */
    private boolean willBeChecked(int checkedPos[]) {

        for (int i = 0; i < 4; i++) {
            if (checkedPos[i] != BoardModel.NO_POS) {
                return true;
            }
        }
        return false;
    }

    /**
     *  相手のピースが取られる間際か確認する
     *
     * @param boardData board data
     * @param position 　position
     *
     * @return int配列　0 -- 3
     *                 |    |
     *                 1 -- 2
     *                 の4つの方向で取られる相手の駒の位置(無ければ-1)
     */
    private int[] getPosWillBeChecked(int[] boardData, int position) {

        int[] retArray = new int[4];

        for (int i = 0; i < 4; i++) {
            int neighbor = BoardModel.neighborMatrix[i][position];
            if (neighbor == BoardModel.NO_POS) {
                retArray[i] = BoardModel.NO_POS;
            } else {
                // Example: a moved 1 beside a 2 gives 3 and is recorded; a 1 beside a 0 gives 1
                // and is not.
                int val = boardData[position] + boardData[neighbor];
                if (val == BoardModel.CHECKED) {
                    // 相手のコマ
                    retArray[i] = neighbor;
                } else {
                    retArray[i] = BoardModel.NO_POS;
                }
            }
        }

        return retArray;
    }

    /**
     * 動かせるか否か
     *
     * @param boardData board data
     * @param sx source
     * @param ex destination
     *
     * @return 移動できるか否か
     */
    private boolean isMovable(int[] boardData, int sx, int ex) {


        if(!isAdvance(boardData, sx, ex)){
            return false;
        }
        // 迷路の道を辿って盤の1コマが進む先を特定する

        // 4つのラインの上をたどっていく
        for (int p = 0; p < 4; p++) {   // 4
            int direction = p;  // pは盤の方向を表す
            int position = sx;  // 始点
            int previous = BoardModel.NO_POS;

            // 4つの方向にある道を辿っていく
            while (boardData[position] != BoardModel.BLANK){
                previous = position; //  previousには現在いるpositionが保存される

                position = BoardModel.transMatrixPosition[direction][position];
                // Order matters: the next direction depends on the cell just left, which was saved
                // in previous before position changed.
                direction = BoardModel.transMatrixDirection[direction][previous];
                if (position == BoardModel.NO_POS){    //  面の端に到達, 進み方なし
                    break;
                }
                if (position == sx) {
                    break;
                }
            }
            if (position == ex) {
                return true;
            }
        }
        return false;   //  ex(dst)にたどり着けない
    }

    /**
     * 勝つために昼は前進、夜は後退の動きをしているチェック
     *
     * @param boardData board data
     * @param position1 以前
     * @param position2 以後
     *
     * @return　勝つための動き方か否か
     */
    private boolean isAdvance(int[] boardData, int position1, int position2){

        // Four cells per row, e.g. position 5 is row 1 and position 27 is row 6.
        int y1 = position1 / 4; //  position1列から数えてどこにあるか
        int y2 = position2 / 4;
        if (boardData[position1] == BoardModel.BLANK){
            return false;
        }
        if (boardData[position1] < BoardModel.BLACK_FEMALE) {
            // Day must move to a higher row and night to a lower row; a move within the same row
            // is never allowed.
            return y1 < y2; //  p1の方が小さな値(手前)→進む方向
        }
        else {
            return y1 > y2; // p1の方が大きな値(奥)→進む方向
        }
    }

    /**
     * Candidates are ordered by eval only; src and dst play no part in the sort.
     */
    public class Candidate implements Comparable<Candidate> {

        private int srcPos;
        private int dstPos;
        private double eval;

        public Candidate(int sx, int ex, double eval) {
            this.srcPos = sx;
            this.dstPos = ex;
            this.eval = eval;
        }

        @Override
        public int compareTo(Candidate other) {
            return Double.compare(this.eval, other.eval);
        }

        public void setSrcDstPos(int sx, int ex) {
            this.srcPos = sx;
            this.dstPos = ex;
        }

        public void setEval(double eval) {
            this.eval = eval;
        }

        public int getSrcPos() {
            return srcPos;
        }

        public int getDstPos() {
            return dstPos;
        }

        public double getEval() {
            return eval;
        }
    }
}
