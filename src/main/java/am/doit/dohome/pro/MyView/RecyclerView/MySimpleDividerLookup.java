package am.doit.dohome.pro.MyView.RecyclerView;

import am.doit.dohome.pro.Bean.DividerBean;

/**
 * The same divider under every row.
 */
public class MySimpleDividerLookup implements MyBaseDecoration.DividerLookup {

    private DividerBean mDivider;

    /**
     * @param size  分割线厚度(px)
     * @param color 分割线颜色
     * @param start 左侧缩进(px)
     * @param end   右侧缩进(px)
     */
    public MySimpleDividerLookup(int size, int color, int start, int end) {
        mDivider = new DividerBean(size, color, start, end);
    }

    @Override
    public DividerBean getDivider(int position) {
        // The same bean is returned for every position, so changing it changes every divider.
        return mDivider;
    }
}
