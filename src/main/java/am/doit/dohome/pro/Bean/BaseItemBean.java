/*
 * Holds the values shown by one generic list row, filled by chained Builder calls that each set
 * one field and return the builder.
 */
package am.doit.dohome.pro.Bean;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * General list item. Fields are public and are filled through the Builder, which turns string and
 * drawable resource ids into values with the context it was made with.
 */
public class BaseItemBean {
    /**
     * Id and Params are untyped; readers must cast to whatever the creator stored.
     */
    public Object Id;
    public String Key;
    public String Value;
    public String Text;
    public Drawable Logo;
    public Drawable State;
    public boolean Selected;
    public boolean ShowState;
    /**
     * Unset fields keep Java defaults: null, false or 0.
     */
    public int Color;
    public int Type;
    public Object[] Params;

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        /**
         * Resource-id setters resolve strings and drawables through this context when they are
         * called, not when the row is drawn.
         */
        private Context mContext;
        private BaseItemBean mBean = new BaseItemBean();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setId(Object id) {
            mBean.Id = id;
            return this;
        }

        public Builder setKey(String key) {
            mBean.Key = key;
            return this;
        }

        /**
         * An unknown string id throws Resources.NotFoundException.
         */
        public Builder setKey(int resId) {
            return setKey(mContext.getString(resId));
        }

        public Builder setValue(String value) {
            mBean.Value = value;
            return this;
        }

        public Builder setValue(int resId) {
            return setValue(mContext.getString(resId));
        }

        public Builder setText(String text) {
            mBean.Text = text;
            return this;
        }

        public Builder setLogo(Drawable logo) {
            mBean.Logo = logo;
            return this;
        }

        public Builder setLogo(int resId) {
            // Goes through ContextCompat so the drawable is loaded the same way on older Android
            // versions.
            return setLogo(ContextCompat.getDrawable(mContext, resId));
        }

        public Builder setSelected(boolean selected) {
            mBean.Selected = selected;
            return this;
        }

        public Builder setShowState(boolean showState) {
            mBean.ShowState = showState;
            return this;
        }

        public Builder setColor(int color) {
            mBean.Color = color;
            return this;
        }

        public Builder setType(int type) {
            mBean.Type = type;
            return this;
        }

        /**
         * Calling it with no arguments stores an empty array, not null.
         */
        public Builder setParams(Object... params) {
            mBean.Params = params;
            return this;
        }

        /**
         * Returns the same instance every time, so setters called after build still change the
         * returned bean.
         */
        public BaseItemBean build() {
            return mBean;
        }
    }
}
