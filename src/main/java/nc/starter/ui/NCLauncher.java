package nc.starter.ui;

/**
 * Anchors the launcher's own resources, such as nc/starter/ui/logo.png, to its class loader.
 */
public class NCLauncher {
}
