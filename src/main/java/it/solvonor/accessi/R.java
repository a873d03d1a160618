package it.solvonor.accessi;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int ic_accessi = 2130968597;
    }

    public static final class id {

        private id() {}

        public static int widget_button = 2131034193;
    }

    public static final class layout {

        private layout() {}

        public static int widget = 2131165193;
    }

    public static final class string {

        private string() {}

        public static int widget_description = 2131230743;
    }

    public static final class xml {

        private xml() {}

        public static int widget = 2131427329;
    }
}
