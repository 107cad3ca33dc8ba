package com.jalrarix.monsterble.testmesh;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * "ui" tab page of the mesh test screen (MeshTestMainFragment tab 3).
 */
public class MeshTestUIFragment extends SupportFragment {
}
