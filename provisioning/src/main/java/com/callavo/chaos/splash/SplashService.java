package com.callavo.chaos.splash;

/**
 * Shows start-up progress; the caller of the installer hands in the implementation.
 */
public interface SplashService {

  /**
   * Adds to the count of modules loaded in a group.
   *
   * @param groupIndex
   *          - the group index to update
   * @param count
   *          - the number of modules loaded
   */
  void incrementLoadedModuleCount(int groupIndex, int count);
}
