package com.solmero.snapdragon.glance.ui.fragments.launcher;

/**
 * A view that can be picked up and dragged by a {@link DragController}.
 */
public interface Draggable {

    /**
     * @return true if a long press may start a drag of this view
     */
    public boolean canDrag();
}
