package unnamed;

/**
 * MainCanvas's name for UiKit.
 */
public final class PanelDrawer extends UiKit {
}
