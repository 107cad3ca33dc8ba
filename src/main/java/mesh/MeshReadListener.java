/*
 * Two-step callback that brackets a mesh configuration read.
 */
package mesh;

/**
 * Mesh configuration read: start() when the reads begin, onMeshReadDone() when all are in.
 */
public interface MeshReadListener {
    void start();

    void onMeshReadDone();
}
