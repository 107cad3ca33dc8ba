package com.jalrarix.monsterble.testmesh;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * "Settings" tab page of the mesh test screen (MeshTestMainFragment tab 0).
 */
public class MeshTestSettingsFragment extends SupportFragment {
}
