// Stand-in for the achartengine class of the same name: the renderer of one XY series (all it
// needs here is in SimpleSeriesRenderer).
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
}
