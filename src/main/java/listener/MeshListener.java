package listener;

/**
 * Marker for listeners kept by MonsterBleController.addStatusListener; it declares no callback.
 */
public interface MeshListener {
}
