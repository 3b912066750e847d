package com.mivorio.dev27966.app206587;

/** The styleables of the app's view library, as aapt generates them into R. */
final class LibraryR {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
