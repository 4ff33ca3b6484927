/*
 * Renders a 10-by-9 board with an outer ring of sky cells and 28 playable cells in a checkerboard
 * pattern, draws the discs and markers reported by a BoardModel, and turns swipes on a selected
 * disc into move requests. Layout sizes are computed in onMeasure and an off-screen bitmap is
 * created in onSizeChanged. Every onDraw repaints that bitmap through drawBoard before copying it
 * to the screen, so setBoard must be called before the first draw. A touch-down selects a playable
 * cell the model accepts; the matching touch-up, if the finger travelled more than one cell
 * height, is reduced to one of four diagonal directions and passed to the hosting MainActivity's
 * moveDisc. The IsInverted flag mirrors every mapping between cell indexes, screen cells and
 * directions, and a Handler clears the drawn move path after a delay read from preferences.
 */
package com.zenneno.ktc.skynow;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

public class BoardView extends View {

    // Touch Event
    private int mPressPosX;
    /**
     * Screen coordinates of the last ACTION_DOWN, paired with mPressPosX, from which the swipe
     * length and angle are measured on ACTION_UP.
     */
    private int mPressPosY;
    /**
     * Index 0..27 of the selected playable cell, or -1 when none; set on touch-down, cleared by
     * updateBoard and setTouchEnabled, and kept after touch-up.
     */
    private int SelectedPos = -1;

    // View
    private BoardModel mBoard;
    /**
     * Off-screen canvas over mBitmap; drawBoard paints here and onDraw copies the bitmap to the
     * view, so both exist only after onSizeChanged.
     */
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private Paint mPaint;

    // Events
    private Handler mHandler = new Handler();
    /**
     * Pending task that clears the move path; kept so a newer path can cancel the older timer.
     */
    private Runnable disappearMovingPath = null;

    // Define Visual Size of View
    private int BoardSize, BoardSizeW, BoardSizeH;
    /**
     * Cells are BoardSize/10 wide and BoardSize/9 tall, so on the square board area they come out
     * slightly taller than wide.
     */
    private int CellSizeW, CellSizeH;
    private int DiscRadius, IconSize, IconOffsetW, IconOffsetH, DirectionSize;
    private int LatestMarkSize;
    /**
     * Margin in pixels removed from each side of the smaller measured dimension before the board
     * is sized.
     */
    private int OffsetSize = 8;
    /**
     * Disc radius as a fraction of cell width, so a disc spans 80% of the cell width.
     */
    private double DiscRadiusRate = 0.4;

    // View Settings
    private boolean IsInverted = false;
    /**
     * Selects the alternating filled/outline star pattern on the edge cells; when false every edge
     * star is filled.
     */
    private boolean IsEasyStar = true;
    private boolean IsCheckShown = true;
    private boolean IsLatestShown = true;
    private boolean IsCellNumShown = true;
    private boolean IsMovingPathShown = true;
    private boolean IsTouchEnabled = true;
    /**
     * When true, the selected disc's destination cells are shaded in addition to the corner
     * arrows.
     */
    private boolean IsGuideEnabled = false;

    // Define Color Style
    private int SkyCellColor = Color.argb(0xff, 0x00, 0x00, 0x80);
    private int EarthCellColor = Color.argb(0xff, 0xff, 0xff, 0xff);
    private int BlankCellColor = Color.argb(0xff, 0x33, 0xaa, 0x33);
    /**
     * Fill for the playable cells of rows 1 and 7; tested before the playable-cell colour, so it
     * takes precedence there.
     */
    private int TerritoryColor = Color.argb(0xff, 0xff, 0x00, 0x00);
    private int CellLineColor = Color.argb(0xff, 0x00, 0x00, 0x00);
    private int WhiteColor = Color.argb(0xff, 0xff, 0xff, 0xff);
    private int BlackColor = Color.argb(0xff, 0x00, 0x00, 0x00);
    private int ArrowColor = Color.argb(0xff, 0xff, 0xff, 0x00);
    private int LatestColor = Color.argb(0xff, 0x00, 0x00, 0xff);
    private int CellNumColor = Color.argb(0xff, 0x00, 0xff, 0xff);
    /**
     * Alpha 0x80 of 0xff lets cells and discs show through the move path and guide circles.
     */
    private int MovingPathColor = Color.argb(0x80, 0xff, 0xff, 0x00);
    private int DestinationColor = Color.argb(0x80, 0x80, 0x80, 0x80);
    private int CheckedColor = Color.argb(0xff, 0xff, 0xff, 0x00);

    public BoardView(Context context) {
        // Construction from code funnels through the three-argument constructor with no attributes
        // and default style 0.
        this(context, null);
    }

    public BoardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.BoardView, defStyle, 0
        );

        a.recycle();

        // One Paint is shared by every drawing step; each step sets the style, colour and stroke
        // it needs, since earlier steps leave theirs behind.
        mPaint = new Paint();
    }

    /**
     * Must be called before the view first draws or receives a touch, since drawBoard and
     * getSelectedPosition use the model directly.
     */
    public void setBoard(BoardModel board) {
        mBoard = board;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The backing bitmap matches the view's full size and is replaced on each size change, so
        // its content is rebuilt on the next onDraw.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int MeasuredW = getMeasuredWidth();
        int MeasuredH = getMeasuredHeight();

        // Calculate view sizes
        if(MeasuredW < MeasuredH) {
            BoardSize = MeasuredW - OffsetSize*2;
        } else {
            BoardSize = MeasuredH - OffsetSize*2;
        }

        // Integer division can leave a few pixels over; BoardSizeW and BoardSizeH are recomputed
        // from the rounded cell sizes so the cells tile the view exactly.
        CellSizeW = BoardSize/10;
        CellSizeH = BoardSize/9;
        BoardSizeW = CellSizeW * 10;
        BoardSizeH = CellSizeH * 9;

        // With CellSizeW 106 and CellSizeH 118: IconSize 35, offsets 35 and 41 centre the icon,
        // arrow legs 26, latest-mark radius 106/8 - 2 = 11.
        IconSize = CellSizeW / 3;
        IconOffsetW = (CellSizeW - IconSize)/2;
        IconOffsetH = (CellSizeH - IconSize)/2;
        DirectionSize = CellSizeW / 4;
        LatestMarkSize = CellSizeW / 8 - 2;

        // The view reports the tiled board size rather than the parent's offer.
        setMeasuredDimension(BoardSizeW, BoardSizeH);

        // Set circle radius
        DiscRadius = (int)(CellSizeW * DiscRadiusRate);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled declines the gesture, so its later events are not
        // delivered here.
        if(!IsTouchEnabled) return false;

        boolean result = true;
        int posX = (int) event.getX();
        int posY = (int) event.getY();
        // Pixel to cell: with 106 by 118 cells, a touch at (450, 250) is cell (4, 2).
        int CellX = posX / CellSizeW;
        int CellY = posY / CellSizeH;

        // Inverse row and col position in case rotated
        if(IsInverted) {
            // Mirrors both axes so the cell stays in board coordinates when the board is drawn
            // rotated 180 degrees.
            CellX = 9 - CellX;
            CellY = 8 - CellY;
        }

        // Start op
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The press point is kept in screen pixels, not cells, so the swipe is measured on
                // screen.
                mPressPosX = posX;
                mPressPosY = posY;
                // Stays -1 when the press lands on a sky or non-playable cell or the model reports
                // the index unselectable.
                SelectedPos = getSelectedPosition(CellX, CellY);
                break;

            case MotionEvent.ACTION_UP:
                if(SelectedPos != -1) {
                    // Screen y grows downward, so a negative atan2 angle means the finger moved up
                    // and an absolute angle below pi/2 means it moved right.
                    double diff = Math.sqrt(Math.pow(posX - mPressPosX, 2.0)
                            + Math.pow(posY - mPressPosY, 2.0));
                    double angle = Math.atan2(posY - mPressPosY, posX - mPressPosX);
                    // dir encodes 0 up-left, 1 up-right, 2 down-right, 3 down-left, the order
                    // drawMovableArrows uses for movablePos; the hosting context must be a
                    // MainActivity for the move call below.
                    int dir = 0;
                    // Only swipes longer than one cell height count; a shorter release moves
                    // nothing and keeps the selection. Example: 150 px right and 150 px up gives
                    // length about 212 and angle -pi/4, so dir 1.
                    if(diff > CellSizeH) {
                        if (!IsInverted) {
                            if (Math.abs(angle) < Math.PI / 2) {
                                if (angle < 0) {
                                    dir = 1;    // UP Right
                                } else {
                                    dir = 2;    // DOWN Right
                                }
                            } else {
                                if (angle < 0) {
                                    dir = 0;    // UP Left
                                } else {
                                    dir = 3;    // DOWN Left
                                }
                            }
                        } else {
                            // Rotated, each screen direction maps to the opposite board diagonal,
                            // e.g. an up-right swipe on screen becomes direction 3.
                            if (Math.abs(angle) < Math.PI / 2) {
                                if (angle < 0) {
                                    dir = 3;    // DOWN Left
                                } else {
                                    dir = 0;    // UP Left
                                }
                            } else {
                                if (angle < 0) {
                                    dir = 2;    // DOWN Right
                                } else {
                                    dir = 1;    // UP Right
                                }
                            }
                        }
                        // Replace the board
                        ((MainActivity) getContext()).moveDisc(SelectedPos, dir);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // nothing
                break;

            default:
                break;
        }

        // Redraws after every event so the arrows appear on touch-down and reflect the board after
        // a move.
        invalidate();
        return result;
    }

    /**
     * The whole board is repainted into the bitmap on every frame, then copied to the screen
     * canvas at the origin.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the board
        drawBoard();

        // Refresh the canvas
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    /**
     * Paints in layers so later ones sit on top: cell fills and edge stars, then per-cell discs,
     * icons and marks, then cell numbers, grid lines and finally the move path.
     */
    public void drawBoard() {
        int[] curBoardState = mBoard.getBoardState();
        int startX, startY;

        // Set drawing mode
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        // Draw the board (grid)
        for(int i=0; i<9; i++) {
            for(int j=0; j<10; j++) {
                // i is the row (0..8) and j the column (0..9); rotation places the cell at the
                // mirrored column and row.
                if(!IsInverted) {
                    startX = j * CellSizeW;
                    startY = i * CellSizeH;
                } else {
                    startX = (9-j) * CellSizeW;
                    startY = (8-i) * CellSizeH;
                }

                // Fill sky cells
                if(j==0 || j==9 || i==0 || i==8) {
                    mPaint.setColor(SkyCellColor);
                } else if(j%2 == 1 && (i==1 || i==7)) {
                    mPaint.setColor(TerritoryColor);
                } else if((j%2 == 0 && i%2 == 0)
                        || (j%2 == 1 && i%2 ==1)){
                    mPaint.setColor(BlankCellColor);
                } else {
                    mPaint.setColor(EarthCellColor);
                }

                // Draw Filled Cells
                mCanvas.drawRect(startX, startY, startX+CellSizeW, startY + CellSizeH, mPaint);

                // Draw the star on edge cells
                if(j==0 || j==9 || i==0 || i==8) {
                    Bitmap img;
                    // Left column: even rows filled, odd rows outlined; right column the reverse;
                    // top and bottom rows: filled on even nonzero columns, outlined elsewhere
                    // including the corners.
                    if(IsEasyStar) {
                        if (i != 0 && i != 8) {
                            if (j == 0) {
                                if (i % 2 == 0) img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star);
                                else img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_outline);
                            } else {
                                if (i % 2 == 1) img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star);
                                else img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_outline);
                            }
                        } else {
                            if (j % 2 == 0 && j != 0) {
                                img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star);
                            } else {
                                img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_outline);
                            }
                        }
                    } else {
                        img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star);
                    }
                    // Each icon is scaled to IconSize and offset to the cell centre.
                    Bitmap imgResize = Bitmap.createScaledBitmap(img, IconSize, IconSize, true);
                    mCanvas.drawBitmap(imgResize, startX+IconOffsetW, startY+IconOffsetH, mPaint);
                }
            }
        }

        // Draw the board (circles)
        for(int i=0; i<28; i++) {
            // Cell origin for playable index i, already mirrored when rotated.
            startX = getCellPositionX(i);
            startY = getCellPositionY(i);
            int centerX = startX + CellSizeW/2;
            int centerY = startY + CellSizeH/2;

            // Disc
            if(curBoardState[i] != BoardModel.BLANK) {
                int fillColor, lineColor;
                // Values below BLACK_FEMALE are drawn white with a black outline; every other
                // non-blank value black with a white outline.
                if(curBoardState[i] < BoardModel.BLACK_FEMALE) {
                    lineColor = BlackColor;
                    fillColor = WhiteColor;
                } else {
                    lineColor = WhiteColor;
                    fillColor = BlackColor;
                }
                // Fill, then a 2-pixel outline of the same circle; FILL is set again each time
                // because the outline leaves STROKE on the shared Paint.
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(fillColor);
                mCanvas.drawCircle(centerX, centerY, DiscRadius, mPaint);

                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(2);
                mPaint.setColor(lineColor);
                mCanvas.drawCircle(centerX, centerY, DiscRadius, mPaint);
            }

            // Draw sun or moon icon
            Bitmap img;
            int imgX = startX + IconOffsetW;
            int imgY = startY + IconOffsetH;
            // Sun marks WHITE_MALE and moon BLACK_MALE; other values get no icon.
            if(curBoardState[i] == BoardModel.WHITE_MALE) {
                img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sun);
                Bitmap imgResize = Bitmap.createScaledBitmap(img, IconSize, IconSize, true);
                mCanvas.drawBitmap(imgResize, imgX, imgY, mPaint);
            } else if(curBoardState[i] == BoardModel.BLACK_MALE) {
                img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_moon);
                Bitmap imgResize = Bitmap.createScaledBitmap(img, IconSize, IconSize, true);
                mCanvas.drawBitmap(imgResize, imgX, imgY, mPaint);
            }
            // Draw the check, latest, and selected mark
            startX = imgX - IconOffsetW;
            startY = imgY - IconOffsetH;

            // Draw check mark
            if(IsCheckShown && mBoard.isChecked()) {
                int[] checkedPos = mBoard.getCheckedPos();
                for(int k=0; k<4; k++) {
                    if(checkedPos[k] == i) {
                        img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check);
                        Bitmap imgResize = Bitmap.createScaledBitmap(img, IconSize, IconSize, true);
                        mCanvas.drawBitmap(imgResize, startX, startY, mPaint);
                    }
                }
            }

            // Draw latest position
            if(IsLatestShown && mBoard.getLatestPos() == i) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(LatestColor);
                // The marker centre sits its radius plus 4 pixels in from the top-right corner:
                // width 106 and radius 11 give (startX + 91, startY + 15).
                mCanvas.drawCircle(startX+CellSizeW-LatestMarkSize-4, startY+LatestMarkSize+4,
                        LatestMarkSize, mPaint);
            }

            // Draw selected position & movable arrows
            if(SelectedPos == i){
                // movablePos is read for four entries, one per diagonal direction, with -1 where
                // no move exists.
                int[] movablePos = mBoard.getMovablePositions(SelectedPos);

                // Guide circles shade the destination cells; the corner arrows then go on the
                // selected cell.
                if(IsGuideEnabled)
                    drawDestinationPositions(movablePos, SelectedPos);

                drawMovableArrows(movablePos, startX, startY);
            }
        }

        // Draw board numbers
        if(IsCellNumShown) {
            // Entries equal to -1 are skipped; others show their 1-based index, so index 0 shows
            // 1.
            for(int i=0; i<4; i++) {
                int[] blankPos = mBoard.getBlankPos();
                if(blankPos[i] != -1) {
                    startX = getCellPositionX(blankPos[i]);
                    startY = getCellPositionY(blankPos[i]);
                    mPaint.setAntiAlias(true);
                    mPaint.setTextSize(DiscRadius);
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(CellNumColor);
                    String text = String.valueOf(blankPos[i] + 1);
                    Paint.FontMetrics fm = mPaint.getFontMetrics();
                    int fontWidth = (int)mPaint.measureText(text);
                    int fontHeight = (int)(fm.descent - fm.ascent);
                    // Centres the text horizontally by its measured width and vertically by
                    // placing the baseline at centre + (descent - ascent)/2 - descent.
                    int posX = startX + (CellSizeW-fontWidth)/2;
                    int posY = startY + (CellSizeH+fontHeight)/2 - (int)fm.descent;
                    mCanvas.drawText(text, posX, posY, mPaint);
                }
            }
        }

        // Draw the board (grid lines)
        mPaint.setColor(CellLineColor);
        mPaint.setStrokeWidth(3);
        for(int i=0; i<10; i++) {
            mCanvas.drawLine(i * CellSizeW, 0, i * CellSizeW, BoardSizeH, mPaint);
        }
        for(int i=0; i<9; i++) {
            mCanvas.drawLine(0, i * CellSizeH, BoardSizeW, i * CellSizeH, mPaint);
        }

        // Draw moving path
        if(IsMovingPathShown) drawMovingPath();
    }

    /**
     * Way points use the full grid's column (x) and row (y) numbering and are joined centre to
     * centre; a path is drawn only with two or more points.
     */
    private void drawMovingPath() {
        Path movingPath = new Path();
        List<Point> points = mBoard.getWayPoints();
        if(points.size() < 2) return; // Nothing to draw without at least two way points

        Point point = points.get(0);
        if(!IsInverted) {
            // Example: point (3, 2) with 106 by 118 cells maps to (371, 295); rotated it maps to
            // (6*106 + 53, 6*118 + 59) = (689, 767).
            movingPath.moveTo(point.x*CellSizeW+CellSizeW/2, point.y*CellSizeH+CellSizeH/2);
        } else {
            movingPath.moveTo((9-point.x)*CellSizeW+CellSizeW/2, (8-point.y)*CellSizeH+CellSizeH/2);
        }
        for(int i=1; i<points.size(); i++) {
            point = points.get(i);
            if(!IsInverted) {
                movingPath.lineTo(point.x*CellSizeW+CellSizeW/2, point.y*CellSizeH+CellSizeH/2);
            } else {
                movingPath.lineTo((9-point.x)*CellSizeW+CellSizeW/2
                        , (8-point.y)*CellSizeH+CellSizeH/2);
            }
        }
        // Thick half-transparent stroke with round caps; these settings stay on the shared Paint
        // until the next drawBoard resets style and colour.
        mPaint.setColor(MovingPathColor);
        mPaint.setStrokeWidth(10);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mCanvas.drawPath(movingPath, mPaint);

        // Each redraw that shows the path restarts the timer, so it vanishes a fixed delay after
        // the last such redraw.
        setDisappearMovingPath();
    }

    private void setDisappearMovingPath() {
        // Cancels any pending clear so only one is queued at a time.
        if(disappearMovingPath != null) {
            mHandler.removeCallbacks(disappearMovingPath);
            disappearMovingPath = null;
        }
        disappearMovingPath = new Runnable() {
            @Override
            public void run() {
                // Once the way points are cleared, the redraw makes drawMovingPath return early,
                // so no new timer is scheduled.
                mBoard.clearWayPoints();
                invalidate();
            }
        };
        mHandler.postDelayed(disappearMovingPath, getPathDisplayTime());
    }

    /**
     * Shades each distinct destination among the four movable positions; a cell reached by two
     * directions is shaded once, its ring decided by the first direction that reached it.
     */
    private void drawDestinationPositions(int[] movablePos, int srcPos) {
        // Draw Destinations
        Integer[] destinations = {-1, -1, -1, -1};
        for(int i=0; i<4; i++) {
            int dest = movablePos[i];
            if(dest != -1
                    && !Arrays.asList(destinations).contains(dest)) {
                // Recording the destination in its direction slot is what the duplicate test above
                // reads.
                destinations[i] = dest;
                int startX = getCellPositionX(dest);
                int startY = getCellPositionY(dest);
                int centerX = startX + CellSizeW / 2;
                int centerY = startY + CellSizeH / 2;
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(DestinationColor);
                mCanvas.drawCircle(centerX, centerY, DiscRadius, mPaint);
                // A CheckedColor ring marks a destination the model reports as checkable for this
                // source and direction.
                if(mBoard.isCheckable(srcPos, i)) {
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(2);
                    mPaint.setColor(CheckedColor);
                    mCanvas.drawCircle(centerX, centerY, DiscRadius, mPaint);
                }
            }
        }
    }

    /**
     * Draws a small right triangle in each corner of the selected cell whose direction has a move.
     */
    private void drawMovableArrows(int[] movablePos, int startX, int startY) {
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(ArrowColor);
        for(int k = 0; k<4; k++) {
            Path triangle = new Path();
            int dir;
            // Rotated, board direction k is drawn in the opposite corner: 0 and 1 become 2 and 3,
            // and 2 and 3 become 0 and 1.
            if(!IsInverted) {
                dir = k;
            } else {
                if(k<2) dir = k + 2;
                else dir = k - 2;
            }
            switch(dir) {
                // Corners: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, each triangle
                // with legs DirectionSize along the cell edges.
                case 0:
                    triangle.moveTo(startX, startY);
                    triangle.lineTo(startX+DirectionSize, startY);
                    triangle.lineTo(startX, startY+DirectionSize);
                    break;
                case 1:
                    triangle.moveTo(startX+CellSizeW, startY);
                    triangle.lineTo(startX+CellSizeW-DirectionSize, startY);
                    triangle.lineTo(startX+CellSizeW, startY+DirectionSize);
                    break;
                case 2:
                    triangle.moveTo(startX+CellSizeW, startY+CellSizeH);
                    triangle.lineTo(startX+CellSizeW-DirectionSize, startY+CellSizeH);
                    triangle.lineTo(startX+CellSizeW, startY+CellSizeH-DirectionSize);
                    break;
                case 3:
                    triangle.moveTo(startX, startY+CellSizeH);
                    triangle.lineTo(startX+DirectionSize, startY+CellSizeH);
                    triangle.lineTo(startX, startY+CellSizeH-DirectionSize);
                    break;
            }
            triangle.close();

            // The triangle is built for every direction but drawn only when that direction has a
            // destination.
            if(movablePos[k] != -1)
                mCanvas.drawPath(triangle, mPaint);
        }
    }

    /**
     * Four playable cells per row at every second column, shifted by one on alternate rows: index
     * 5 gives (5%4)*2 + (5/4)%2 + 1 = 4, and rotated 8 - 3 = 5.
     */
    private int getCellPositionX(int index) {
        if(!IsInverted) {
            return CellSizeW * ((index%4)*2 + (index/4)%2 + 1);
        } else {
            return CellSizeW * (8-((index%4)*2 + (index/4)%2));
        }
    }

    /**
     * Four playable cells per row starting at grid row 1: index 5 is row 2, or 7 - 1 = 6 when
     * rotated.
     */
    private int getCellPositionY(int index) {
        if(!IsInverted) {
            return CellSizeH * (index/4 + 1);
        } else {
            return CellSizeH * (7-index/4);
        }
    }

    /**
     * Delay in milliseconds from the string preference movingPath_waiting, default 2000; a stored
     * value that is not an integer makes Integer.valueOf throw NumberFormatException.
     */
    private int getPathDisplayTime() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        return Integer.valueOf(sp.getString("movingPath_waiting", "2000"));
    }

    /**
     * Inverse of getCellPositionX/Y in unrotated cells: cell (4, 2) gives (2-1)*4 + (4-1)/2 = 5;
     * sky cells and cells of mismatched parity give -1.
     */
    private int getSelectedPosition(int CellX, int CellY) {
        int result = -1;
        if(CellX ==0 || CellX ==9 || CellY ==0 || CellY ==8) {
            // Play nothing
        } else if((CellX %2 == 0 && CellY %2 == 0)
                || (CellX %2 == 1 && CellY %2 == 1)) {
            result = (CellY - 1) * 4 + (CellX -1) /2;
            // The model can still reject the index, which also yields -1.
            if(!mBoard.isSelectable(result)) result = -1;
        }
        return result;
    }

    /**
     * Resets the model, then clears the selection and redraws.
     */
    public void initBoard() {
        mBoard.initBoard();
        updateBoard();
    }

    /**
     * Call after the model changes so arrows from a stale selection are not drawn.
     */
    public void updateBoard() {
        SelectedPos = -1;
        invalidate();
    }

    /**
     * Only the flag changes; every coordinate mapping reads it on the next draw or touch.
     */
    public void rotateBoard(boolean switchVal) {
        IsInverted = switchVal;
        invalidate();
    }

    /**
     * Also drops any selection, so touch resumes with nothing selected.
     */
    public void setTouchEnabled(boolean switchVal) {
        IsTouchEnabled = switchVal;
        SelectedPos = -1;
    }

    public void setGuideEnabled(boolean switchVal) {
        IsGuideEnabled = switchVal;
    }

    /**
     * These display toggles request no redraw themselves; they take effect on the next invalidate.
     */
    public void setEasyStarStyle(boolean switchVal) {
        IsEasyStar = switchVal;
    }

    public void setCheckShown(boolean switchVal) {
        IsCheckShown = switchVal;
    }

    public void setLatestPosShown(boolean switchVal) {
        IsLatestShown = switchVal;
    }

    public void setCellNumShown(boolean switchVal) {
        IsCellNumShown = switchVal;
    }

    public void setMovingPathShown(boolean switchVal) {
        IsMovingPathShown = switchVal;
    }


}
