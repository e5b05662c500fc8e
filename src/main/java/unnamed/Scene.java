package unnamed;

/**
 * Marker for a screen the canvas shows; it declares nothing.
 */
public interface Scene {
}
