package androidx.test.core;

public final class R {
  private R() {}

  public static final class style {
    private style() {}

    public static final int WhiteBackgroundDialogTheme = 0x7f130320;
    public static final int WhiteBackgroundTheme = 0x7f130321;
  }
}
