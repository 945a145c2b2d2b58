// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
// only the type of TileMap.render's second parameter; nothing calls into it.
package com.nokia.mid.ui;

/**
 * Empty, unlike Nokia's, which declares drawing methods.
 */
public interface DirectGraphics
{
}
