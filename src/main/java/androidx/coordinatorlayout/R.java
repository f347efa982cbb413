package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130903239;
        public static final int keylines = 2130903402;
        public static final int layout_anchor = 2130903408;
        public static final int layout_anchorGravity = 2130903409;
        public static final int layout_behavior = 2130903410;
        public static final int layout_dodgeInsetEdges = 2130903413;
        public static final int layout_insetEdge = 2130903414;
        public static final int layout_keyline = 2130903415;
        public static final int statusBarBackground = 2130903554;

        private attr() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131755700;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = new int[]{2130903402, 2130903554};
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = new int[]{android.R.attr.layout_gravity, 2130903408, 2130903409, 2130903410, 2130903413, 2130903414, 2130903415};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {
        }
    }

    public static final class id {
        public static final int bottom = 2131230794;
        public static final int end = 2131230839;
        public static final int left = 2131230872;
        public static final int none = 2131230913;
        public static final int right = 2131230937;
        public static final int start = 2131230981;
        public static final int top = 2131231018;

        private id() {
        }
    }
}
