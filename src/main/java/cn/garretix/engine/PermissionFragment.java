package cn.garretix.engine;

import android.app.Fragment;

/**
 * Headless fragment through which the engine asks for runtime permissions (request code 43, see
 * CompatHelper.requestFragmentPermissions).
 */
public class PermissionFragment extends Fragment
{
}
