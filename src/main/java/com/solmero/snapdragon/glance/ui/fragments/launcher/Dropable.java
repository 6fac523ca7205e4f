package com.solmero.snapdragon.glance.ui.fragments.launcher;

/**
 * A view a dragged {@link Draggable} can be dropped on. The {@link DragController} calls these
 * while a drag is under way. mouseX and mouseY are the finger's position inside the target;
 * offsetX and offsetY are where the finger holds the dragged view, measured from its top left
 * corner.
 */
public interface Dropable {

    /**
     * The dragged view was released on this target after {@link #acceptDrop} agreed.
     */
    public void onDrop(Draggable draggable, int mouseX, int mouseY, int offsetX, int offsetY,
                       DraggableView draggedView, Object dragInfo);

    /**
     * The dragged view has come over this target.
     */
    public void onDragStart(Draggable draggable, int mouseX, int mouseY, int offsetX, int offsetY,
                            DraggableView draggedView, Object dragInfo);

    /**
     * The dragged view has left this target, or is being released on it.
     */
    public void onDragStop(Draggable draggable, int mouseX, int mouseY, int offsetX, int offsetY,
                           DraggableView draggedView, Object dragInfo);

    /**
     * The dragged view moved while over this target.
     */
    public void onDragOver(Draggable draggable, int mouseX, int mouseY, int offsetX, int offsetY,
                           DraggableView draggedView, Object dragInfo);

    /**
     * @return true if the dragged view may be dropped here
     */
    public boolean acceptDrop(Draggable draggable, int mouseX, int mouseY, int offsetX, int offsetY,
                              DraggableView draggedView, Object dragInfo);
}
