/*
 * Holds the scanner's optional title-bar settings as an immutable Serializable object, so it can
 * travel as an Intent extra. A fluent Builder collects the values, starting from a white title
 * colour, a fixed opaque background, no navigation icon and no title.
 */
package com.mividex.esqrscanner;

import java.io.Serializable;

public class TitleBarSetting implements Serializable {
    private int backgroundColor;
    private int navigationIcon;

    private String title;
    private int titleColor;

    private TitleBarSetting(Builder builder) {
        this.backgroundColor = builder.bgColor;
        this.titleColor = builder.titleColor;
        this.navigationIcon = builder.navigationIcon;
        this.title = builder.title;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public int getNavigationIcon() {
        return this.navigationIcon;
    }

    public String getTitle() {
        return this.title;
    }

    public int getTitleColor() {
        return this.titleColor;
    }

    public static final class Builder {
        private static final int DEFAULT_TITLE_COLOR = 0xFFFFFFFF;
        private static final int DEFAULT_BG_COLOR = 0xFF199ED8;

        private int bgColor = DEFAULT_BG_COLOR;
        private int titleColor = DEFAULT_TITLE_COLOR;
        /**
         * -1 marks "no icon"; createContentView tests for this value and then adds no back
         * control.
         */
        private int navigationIcon = -1;
        private String title;

        private Builder() {
        }

        public final Builder backgroundColor(int bgColor) {
            this.bgColor = bgColor;
            return this;
        }

        public final Builder navigationIcon(int resourceId) {
            this.navigationIcon = resourceId;
            return this;
        }

        public final Builder title(String title) {
            this.title = title;
            return this;
        }

        public final Builder titleColor(int color) {
            this.titleColor = color;
            return this;
        }

        /**
         * Copies the current builder values, so later changes to the builder do not affect a
         * setting already built.
         */
        public final TitleBarSetting build() {
            return new TitleBarSetting(this);
        }
    }
}
