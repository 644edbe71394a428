/*
 * Computes spacing around each RecyclerView item and paints dividers and a parent border as
 * rectangles. getItemOffsets picks one of four offset helpers from the layout manager's type,
 * orientation and span count, using the item's adapter position and the adapter's item count.
 * Staggered grids get no offset. onDraw paints only for GridLayoutManager: vertical grids get
 * per-item dividers through the drawItem*Divider helpers, and every grid then gets a border around
 * the parent. Both passes read the same margin fields and the drawEdgeDivider and
 * drawAdjacentDivider flags, which setters can change after construction.
 */
package am.doit.dohome.pro.MyView.RecyclerView;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * 自定义RecyclerView分隔线装饰器
 * Item之间的padding为vertical_marginVertical/horizontal_marginHorizontal
 * 父布局的padding为上左下右顺序为 vertical_marginTop；horizontal_marginLeft；vertical_marginBottom；horizontal_marginRight
 * 可分别设置：
 * 父布局描边；
 * vertical 下是否绘制边界分隔线；
 * Item四周的分隔线；
 */

public class MyItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Inter-item gaps for the list and horizontal paths, and also the stroke thickness that
     * drawParentBorder uses for the parent's outline.
     */
    private int marginHorizontal = 0;
    private int marginVertical = 0;

    /**
     * Filled from the constructor's padding arguments; the vertical grid offsets use them as
     * per-side gaps, and the divider helpers use them as rectangle thickness, so drawn lines fill
     * the reserved space only because both read these same fields.
     */
    private int marginLeft = 0;
    private int marginTop = 0;
    private int marginRight = 0;
    private int marginBottom = 0;



    /**
     * drawEdgeDivider gates space and lines on the grid's outer edges, drawAdjacentDivider those
     * between neighbouring items; the ignoreList flags drop the outer top, left and right edges
     * but keep the bottom, and nothing in this class reassigns them.
     */
    private boolean drawEdgeDivider = false;
    private boolean drawAdjacentDivider = false;
    private boolean ignoreListTopDivider = true;
    private boolean ignoreListLeftDivider = true;
    private boolean ignoreListRightDivider = true;
    private boolean ignoreListBottomDivider = false;
    private Listener mListener = null;

    /**
     * mItemPaint fills per-item dividers and mBorderPaint the parent outline; both start gray and
     * setDecorationColor recolors them separately.
     */
    private Paint mItemPaint;
    private Paint mBorderPaint;


    /**
     * @param marginHorizontal 横向Item之间的分隔线，同时是父布局的描边厚度
     * @param marginVertical 纵向Item之间的分隔线，同时是父布局的描边厚度
     * @param paddingLeft 父布局horizontal间距
     * @param paddingTop 父布局vertical间距
     * @param paddingRight 父布局horizontal间距
     * @param paddingBottom 父布局vertical间距
     * @param drawEdgeDivider 是否绘制边界分隔线
     * @param drawAdjacentDivider Item四周是否绘制分隔线
     */
    public MyItemDecoration(int marginHorizontal, int marginVertical, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, boolean drawEdgeDivider, boolean drawAdjacentDivider) {
        // The padding arguments are stored as the outer margins, so one set of fields drives both
        // offsets and drawing.
        this.marginHorizontal = marginHorizontal;
        this.marginVertical = marginVertical;

        this.marginLeft = paddingLeft;
        this.marginTop = paddingTop;
        this.marginRight = paddingRight;
        this.marginBottom = paddingBottom;


        mItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mItemPaint.setColor(Color.GRAY);
        mBorderPaint.setColor(Color.GRAY);

        this.drawEdgeDivider = drawEdgeDivider;
        this.drawAdjacentDivider = drawAdjacentDivider;

    }
    /**
     * Zero paddings with both flags off: vertical lists still get marginHorizontal on the sides
     * and marginVertical between items, while vertical grids get all-zero offsets.
     */
    public MyItemDecoration(int marginHorizontal, int marginVertical) {
       this(marginHorizontal,marginVertical,0,0,0,0,false,false);
    }
    /**
     * The same padding value goes to all four sides.
     */
    public MyItemDecoration(int marginHorizontal, int marginVertical, int padding, boolean drawEdgeDivider, boolean drawAdjacentDivider) {
       this(marginHorizontal,marginVertical,padding,padding,padding,padding, drawEdgeDivider, drawAdjacentDivider);
    }
    /**
     * 不绘制边界分隔线与Item四周分隔线
     * @param marginHorizontal 横向分隔线
     * @param marginVertical 纵向分隔线
     * @param padding 父布局四边间距
     */
    public MyItemDecoration(int marginHorizontal,int marginVertical,int padding) {
        this(marginHorizontal,marginVertical,padding,padding,padding,padding,false,false);
    }

    /**
     * Called for each item during layout, and needs an adapter to be set; the result is written
     * into outRect by exactly one helper, chosen here.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        int itemSize = parent.getAdapter().getItemCount();
        // GridLayoutManager must be tested before LinearLayoutManager because it is a subclass;
        // reversing the order would send every grid down the list path.
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) parent.getLayoutManager();
            int spanCount = manager.getSpanCount();
            //  当spanCount=1,绘制线性排列RecyclerView的分隔线
            if (GridLayoutManager.VERTICAL == manager.getOrientation()) {
                // A one-span grid is treated as a plain list, so it gets the same offsets as a
                // LinearLayoutManager.
                if (spanCount == 1) {
                    //竖排单行
                    verticalColumnOne(outRect, position, itemSize);

                } else {
                    //竖排多行
                    verticalColumnMulti(outRect, position, itemSize, spanCount);
                }
            } else if (manager.getOrientation() == GridLayoutManager.HORIZONTAL) {
                //横排
                if (spanCount == 1) {
                    //横排单行
                    horizontalColumnOne(outRect, position, itemSize);

                } else {
                    //横排多行
                    horizontalColumnMulti(outRect, position, itemSize, spanCount);
                }
            }


        } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            // Horizontal lists use half-gaps on each side, while vertical lists put the whole gap
            // on top of each item after the first.
            LinearLayoutManager manager = (LinearLayoutManager) parent.getLayoutManager();
            if (LinearLayoutManager.VERTICAL == manager.getOrientation()) {
                //竖排
                verticalColumnOne(outRect, position, itemSize);

            } else if (manager.getOrientation() == GridLayoutManager.HORIZONTAL) {
                //横排
                horizontalColumnOne(outRect, position, itemSize);
            }
        } else if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            //当parent是StaggeredGridLayoutManager，不设置偏移
        }

    }

    /**
     * Gives vertical list offsets: the first item gets marginTop on top, the last gets
     * marginBottom below, and every item gets marginHorizontal on both sides. Inner gaps use
     * marginVertical.
     */
    private void verticalColumnOne(Rect outRect, int position, int itemSize) {
        // With a single item, position 0 takes this first branch, so marginBottom is never added
        // below it.
        if (position == 0) {
            // 第一个
            outRect.set(marginHorizontal, marginTop, marginHorizontal, 0);
        } else if (position == itemSize - 1) {
            // 最后一个
            outRect.set(marginHorizontal, marginVertical, marginHorizontal, marginBottom);
        } else {
            // 中间
            outRect.set(marginHorizontal, marginVertical, marginHorizontal, 0);
        }
    }

    /**
     * Rows fill left to right in groups of spanCount; the last item is handled apart because it
     * may sit in a short final row.
     */
    private void verticalColumnMulti(Rect outRect, int position, int itemSize, int spanCount) {
        //竖排多行
        int count = itemSize / spanCount + (itemSize % spanCount == 0 ? 0 : 1); // 行数
        // For example, itemSize 7 and spanCount 3 give count 3 rows; position 6 is row 2, column
        // 0, so isLastRow is true.
        int row = position / spanCount; // row行
        int column = position % spanCount; // column列
        boolean isLastRow = row == (count - 1);
        // Each sub-branch below applies a side only when its flag allows it: edge sides need
        // drawEdgeDivider, and left or top gaps between items need drawAdjacentDivider.
        if (position == itemSize - 1) {
            //最后一个
            if (column == 0) {
                //第一列
                int left = ignoreListLeftDivider ? 0 : marginLeft;
                // A last item in row 0, column 0 is the only item of the list.
                if (row == 0) {
                    //第一行
                    if (drawEdgeDivider) {
                        //设置固定分割线
                        outRect.set(drawEdgeDivider?left : 0, ignoreListTopDivider ? 0 : marginTop, drawEdgeDivider? marginRight : 0, drawEdgeDivider?marginBottom : 0);

                    } else {
                        // The only item with drawEdgeDivider off gets no space at all.
                        outRect.set(0, 0, 0, 0);
                    }
                } else {
                    //位于下面所有行
                    outRect.set(drawEdgeDivider?left : 0, drawAdjacentDivider?marginTop : 0, drawEdgeDivider?marginRight : 0, drawEdgeDivider?(isLastRow && ignoreListBottomDivider ? 0 : marginBottom):0);

                }
            } else if (column == spanCount - 1) {
                //第最后一列
                int right = ignoreListRightDivider ? 0 : marginRight;
                if (row == 0) {
                    //第一行
                    outRect.set(drawAdjacentDivider?marginLeft : 0, drawEdgeDivider?(ignoreListTopDivider ? 0 : marginTop):0, drawEdgeDivider?right : 0, drawEdgeDivider?marginBottom : 0);
                } else {
                    //位于下面所有行
                    outRect.set(drawAdjacentDivider?marginLeft : 0, drawAdjacentDivider?marginTop : 0, drawEdgeDivider?right : 0, drawEdgeDivider?(isLastRow && ignoreListBottomDivider ? 0 : marginBottom):0);
                }
            } else {
                //中间列
                if (row == 0) {
                    //位于第一行
                    outRect.set(drawAdjacentDivider?marginLeft : 0, drawEdgeDivider?(ignoreListTopDivider ? 0 : marginTop):0, drawEdgeDivider? marginRight : 0, drawEdgeDivider?marginBottom : 0);
                } else {
                    //位于下面所有行
                    outRect.set(drawAdjacentDivider?marginLeft : 0, drawAdjacentDivider?marginTop : 0, drawEdgeDivider?marginRight : 0, drawEdgeDivider?marginBottom : 0);
                }
            }
        } else {
            //不是最后一个
            int left = ignoreListLeftDivider ? 0 : marginLeft;
            // Each side is built in three steps: the ignore flag, then drawEdgeDivider, then
            // whether the item sits on that edge or inside the grid.
            left = drawEdgeDivider?left : 0;
            left = column == 0 ? left : (drawAdjacentDivider?marginLeft:0);
            int top = ignoreListTopDivider ? 0 : marginTop;
            top = drawEdgeDivider?top : 0;
            // Example with all margins 10, drawEdgeDivider on, drawAdjacentDivider off, spanCount
            // 3, itemSize 7, position 4 (row 1, column 1): left and top both end up 0.
            top = row == 0 ? top : (drawAdjacentDivider?marginTop:0);
            int right = ignoreListRightDivider ? 0 : marginRight;
            right = drawEdgeDivider?right : 0;
            // In this branch position is always below itemSize - 1, so innerRight is marginRight;
            // in the example column 1 is not the last column, so right becomes 10.
            int innerRight = position < itemSize - 1 ? marginRight : right;
            right = column == spanCount - 1 ? right : innerRight;
            int bottom = ignoreListBottomDivider ? 0 : marginBottom;
            bottom = drawEdgeDivider?bottom : 0;
            // An item with no item directly below it (position + spanCount past the last index)
            // uses the edge value; in the example 4 + 3 = 7 > 6, so bottom is 10 and the result is
            // (0, 0, 10, 10).
            int innerBottom = (position + spanCount) > (itemSize - 1) ? bottom : marginBottom;
            bottom = isLastRow ? bottom : innerBottom;
            outRect.set(left, top, right, bottom);
        }
    }

    /**
     * Neighbours each give half of marginHorizontal, so together they form one gap; integer
     * division makes 11 give 5 and 5, a gap of 10.
     */
    private void horizontalColumnOne(Rect outRect, int position, int itemSize) {
        if (position == 0) {
            // 第一个
            outRect.set(marginLeft, marginTop, marginHorizontal/2, marginBottom);
        } else if (position == itemSize-1) {
            // 最后一个
            outRect.set(marginHorizontal/2, marginTop, marginRight, marginBottom);
        } else {
            // 中间
            outRect.set(marginHorizontal/2, marginTop, marginHorizontal/2, marginBottom);
        }
    }

    /**
     * lie is the place within a span group counted from 1, wrapping to 0; with spanCount 3,
     * positions 0, 1, 2 give lie 1, 2, 0, so 1 marks the first slot and 0 the last. hang is the
     * group index, and the first and last groups get marginLeft and marginRight instead of
     * half-gaps.
     */
    private void horizontalColumnMulti(Rect outRect, int position, int itemSize, int spanCount) {
        int lie = (position + 1) % spanCount;
        int count = itemSize / spanCount + (itemSize % spanCount == 0 ? 0 : 1);
        int hang = (position) / spanCount;
        if (lie == 1) {
            // 第一列
            outRect.set(hang == 0?marginLeft:marginHorizontal/2 , marginTop, hang == count-1?marginRight:marginHorizontal/2, 0);
        } else if (lie == 0) {
            // 最后一列
            outRect.set(hang == 0?marginLeft:marginHorizontal/2, marginVertical, hang == count-1?marginRight:marginHorizontal/2, marginBottom);
        } else {
            // 中间列
            outRect.set(hang == 0?marginLeft:marginHorizontal/2, marginVertical, hang == count-1?marginRight:marginHorizontal/2, 0);
        }
    }


    /**
     * Runs before the item views are drawn, so the rectangles sit beneath the children; plain
     * LinearLayoutManager and staggered lists get nothing, and horizontal grids get only the
     * border.
     */
    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            // 如果SpanCount为1，则按照线性列表绘制
            GridLayoutManager manager = (GridLayoutManager) parent.getLayoutManager();
            int spanCount = manager.getSpanCount();
            // drawParentBorder runs after the item dividers for any orientation, so the border
            // paints over dividers where they overlap.
            if (LinearLayoutManager.VERTICAL == manager.getOrientation()) {
                if (spanCount == 1) {
                    drawVerticalColumnOne(c, parent);
                } else {
                    drawVerticalColumnMulti(c, parent);
                }
            }
            //绘制父布局描边
            drawParentBorder(c,parent);

        }
    }

    //绘制父布局的4边描边
    private void drawParentBorder(@NonNull Canvas canvas, @NonNull RecyclerView parent) {
        // With both thicknesses zero there is no border to draw.
        if(marginHorizontal == 0 && marginVertical == 0)return;
        // The border uses the parent's own bounds in its local coordinates, and
        // marginHorizontal and marginVertical as its thickness. The four rects are offset from one
        // another so their corners do not overlap twice.
        int left = 0;
        // The border follows the view's own bounds from (0, 0) to its width and height, not the
        // padded content area.
        int right = parent.getWidth();
        int top = 0;
        int bottom = parent.getHeight();
        // The left strip stops marginVertical above the bottom, where the bottom strip starts, and
        // the top strip starts marginHorizontal from the left, where the left strip ends.
        if(marginHorizontal !=0){
            canvas.drawRect(left, top, left + marginHorizontal, bottom - marginVertical, mBorderPaint);
            canvas.drawRect(right - marginHorizontal, top - marginVertical, right, bottom, mBorderPaint);
        }
        if(marginVertical !=0){
            canvas.drawRect(left, bottom - marginVertical, right - marginHorizontal, bottom, mBorderPaint);
            canvas.drawRect(left + marginHorizontal, top, right, top + marginVertical, mBorderPaint);
        }

    }

    /**
     * Row and column come from each child's index among the attached views, not from its adapter
     * position, so the grid is rebuilt from whatever children are on screen.
     */
    private void drawVerticalColumnMulti(Canvas canvas, RecyclerView parent) {
        int childCount = parent.getChildCount();
        View child;
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        // Row count is a ceiling division; for example 5 children in 2 spans give 3 rows.
        int rowCount = childCount / spanCount + (childCount % spanCount == 0 ? 0 : 1); // 行数
        boolean isFirstRow;
        boolean isLastRow;
        boolean isFirstColumn = true;
        boolean isLastColumn = true;
        for (int i = 0; i < childCount; i++) {
            child = parent.getChildAt(i);
            int row = i / spanCount; // 当前所在行数
            int column = i % spanCount; // 当前所在列数
            isFirstRow = row == 0;
            isLastRow = row == (rowCount - 1);
            isFirstColumn = column == 0;
            isLastColumn = column == (spanCount - 1);
            // The last attached child takes the same case split as the last-item branch in
            // verticalColumnMulti, so drawing tracks the space reserved there.
            if (i == childCount - 1) {
                // 绘制最后一个Item
                if (column == 0) {
                    if (row == 0) {
                        //第一行第一列
                        if (drawEdgeDivider) {
                            drawItemTopDivider(canvas, child,isFirstRow);
                            drawItemLeftDivider(canvas, child,isFirstColumn);
                            drawItemBottomDivider(canvas, child,isLastRow);
                            drawItemRightDivider(canvas, child,isLastColumn);
                        }
                    } else {
                        if (drawEdgeDivider) {
                            drawItemLeftDivider(canvas, child,isFirstColumn);
                            drawItemBottomDivider(canvas, child,isLastRow);
                            drawItemRightDivider(canvas, child,isLastColumn);
                        }
                        if (drawAdjacentDivider) {
                            drawItemTopDivider(canvas, child,isFirstRow);
                        }
                    }
                } else if (column == spanCount - 1) {
                    //最后一列
                    if (row == 0) {
                        //第一行最后一列
                        if (drawEdgeDivider) {
                            drawItemBottomDivider(canvas, child,isLastRow);
                            drawItemRightDivider(canvas, child,isLastColumn);
                            drawItemTopDivider(canvas,child,isFirstRow);
                        }
                        if (drawAdjacentDivider) {
                            drawItemLeftDivider(canvas, child,isFirstColumn);
                        }
                    } else {
                        if (drawEdgeDivider) {
                            drawItemBottomDivider(canvas, child,isLastRow);
                            drawItemRightDivider(canvas, child,isLastColumn);
                        }
                        if (drawAdjacentDivider) {
                            drawItemLeftDivider(canvas, child,isFirstColumn);
                            drawItemTopDivider(canvas, child,isFirstRow);
                        }
                    }
                } else {
                    if (row == 0) {
                        //第一行中间列
                        if (drawEdgeDivider) {
                            drawItemBottomDivider(canvas, child,isLastRow);
                            drawItemRightDivider(canvas, child,isLastColumn);
                            drawItemTopDivider(canvas,child,isFirstRow);
                        }
                        if (drawAdjacentDivider) {
                            drawItemLeftDivider(canvas, child,isFirstColumn);
                        }
                    } else {
                        //其他行中间列
                        if (drawEdgeDivider) {
                            drawItemBottomDivider(canvas, child,isLastRow);
                            drawItemRightDivider(canvas, child,isLastColumn);
                        }
                        if (drawAdjacentDivider) {
                            drawItemTopDivider(canvas, child,isFirstRow);
                            drawItemLeftDivider(canvas, child,isFirstColumn);
                        }
                    }
                }

            } else {
                // In edge mode the bottom and right lines are requested for every item, and the
                // helpers still drop them where an ignore flag applies.
                if (drawEdgeDivider) {
                    //第一行，不是最后一个
                    if (row == 0) {
                        drawItemTopDivider(canvas, child,isFirstRow);
                    } else if (drawAdjacentDivider) {
                        drawItemTopDivider(canvas, child,isFirstRow);
                    }
                    //每一行都应该绘制
                        drawItemBottomDivider(canvas, child,isLastRow);
                    if (column == 0) {
                        drawItemLeftDivider(canvas, child,isFirstColumn);
                    } else if (drawAdjacentDivider) {
                        drawItemLeftDivider(canvas, child,isFirstColumn);
                    }
                    //每行的最后一个（filter过最后一个了）都应该绘制
                        drawItemRightDivider(canvas, child,isLastColumn);
                } else {
                    // Without edge mode only lines between items are drawn, each gated by
                    // drawAdjacentDivider, and sides on the grid's outer edge are skipped.
                    if (row != 0) {
                        if (drawAdjacentDivider)
                            drawItemTopDivider(canvas, child,isFirstRow);
                    }
                    if (row != rowCount - 1) {
                        if (drawAdjacentDivider)
                            drawItemBottomDivider(canvas, child,isLastRow);
                    }
                    if (column != 0) {
                        //不是第一列
                        if (drawAdjacentDivider)
                            drawItemLeftDivider(canvas, child,isFirstColumn);
                    }

                    if (column != spanCount - 1) {
                        //不是最后一列
                        if (drawAdjacentDivider)
                            drawItemRightDivider(canvas, child,isLastColumn);
                    }

                }
            }
        }
    }

    /**
     * With two or more children, the first draws only below itself, the last only above, and
     * middle items draw both; zero children simply skip the loop.
     */
    private void drawVerticalColumnOne(Canvas canvas, RecyclerView parent) {
        int childCount = parent.getChildCount();
        if(childCount == 1)return;//当只有一个Item的时候不需要绘制分割线
        View child;
        for (int i=0;i<childCount;i++){
            child = parent.getChildAt(i);
            if(i == 0){
                //第一个Item只绘制Bottom
                drawItemBottomDivider(canvas,child,i == childCount-1);
            }else if(i == childCount-1){
                //最后一个，只绘制top
                drawItemTopDivider(canvas,child,i == 0);
            }else {
                //中间项绘制top bottom
                drawItemBottomDivider(canvas,child,i == childCount-1);
                drawItemTopDivider(canvas,child,i == 0);
            }
        }
    }

    /**
     * The line is marginTop thick and widened by marginLeft and marginRight, so it reaches across
     * the neighbouring vertical gaps and corners meet.
     */
    private void drawItemTopDivider(Canvas canvas, View childView,boolean isFirstRow) {
        if(isFirstRow && ignoreListTopDivider)return;
        int left = childView.getLeft()-marginLeft;
        int right = childView.getRight()+marginRight;
        int bottom = childView.getTop();
        int top = bottom - marginTop;
        canvas.drawRect(left, top, right, bottom, mItemPaint);
    }
    /**
     * Mirrors the top line below the child, marginBottom thick and widened the same way.
     */
    private void drawItemBottomDivider(Canvas canvas, View childView,boolean isLastRow) {
        if(isLastRow && ignoreListBottomDivider)return;
        int left = childView.getLeft()-marginLeft;
        int right = childView.getRight()+marginRight;
        int top = childView.getBottom();
        int bottom = top + marginBottom;
        canvas.drawRect(left, top, right, bottom, mItemPaint);
    }
    /**
     * The line is marginRight wide and stretched by marginTop and marginBottom, so it spans the
     * corner gaps next to horizontal lines.
     */
    private void drawItemRightDivider(Canvas canvas, View childView,boolean isLastColumn) {
        if(isLastColumn && ignoreListRightDivider)return;
        int left = childView.getRight();
        int right = left + marginRight;
        int top = childView.getTop()-marginTop;
        int bottom = childView.getBottom() + marginBottom;
        canvas.drawRect(left, top, right, bottom, mItemPaint);
    }
    /**
     * Mirrors the right line on the child's left side, marginLeft wide.
     */
    private void drawItemLeftDivider(Canvas canvas, View childView,boolean isFirstColumn) {
        if(isFirstColumn && ignoreListLeftDivider)return;
        int right = childView.getLeft();
        int left = right - marginLeft;
        int top = childView.getTop()-marginTop;
        int bottom = childView.getBottom() + marginBottom;
        canvas.drawRect(left, top, right, bottom, mItemPaint);
    }



    /**
     * 设置Item分隔线与父布局描边的颜色
     * @param itemColor
     * @param borderColor
     */
    public void setDecorationColor(@ColorInt int itemColor,@ColorInt int borderColor){
        // Only the paints change; the new colors show on the list's next redraw.
        mItemPaint.setColor(itemColor);
        mBorderPaint.setColor(borderColor);
    }
    /**
     * Offsets already applied change only when the list lays out again; drawing follows on the
     * next draw.
     */
    public void setDrawEdgeDivider(boolean drawEdgeDivider){
        this.drawEdgeDivider = drawEdgeDivider;
    }
    public void setDrawAdjacentDivider(boolean drawAdjacentDivider){
        this.drawAdjacentDivider = drawAdjacentDivider;
    }

    public interface Listener{
        void  toSetConfiguration();
    }
}
