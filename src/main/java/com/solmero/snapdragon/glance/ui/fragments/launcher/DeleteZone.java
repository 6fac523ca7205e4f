/*
 * Drop target for dragged launcher items that highlights while a drag is in progress and accepts
 * drops only while enabled and visible. Drag start switches the bin image to level 2 and the
 * background to the "over" color, and drag stop restores level 1 and the normal color.
 */
package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solmero.snapdragon.glance.R;

public class DeleteZone extends RelativeLayout implements Dropable {

	/**
	 * The first child, taken after inflation; the layout must place an ImageView there for the
	 * drag callbacks.
	 */
	private ImageView bin;
	private boolean enabled = true;

	public DeleteZone(Context context) {
		super(context);
	}

	public DeleteZone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DeleteZone(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		this.bin = (ImageView) getChildAt(0);
	}

	@Override
	public void onDrop(Draggable draggable, int mouseX, int mouseY,
					   int offsetX, int offsetY, DraggableView draggedView,
					   Object dragInfo) {
		//not implemented
	}

	@Override
	public void onDragStart(Draggable draggable, int mouseX, int mouseY,
							int offsetX, int offsetY, DraggableView draggedView,
							Object dragInfo) {
		if (isEnabled()) {
			bin.setImageLevel(2);
			// The background must be a GradientDrawable for this cast; its fill is recolored in
			// place.
			final GradientDrawable background = (GradientDrawable) getBackground();
			background.setColor(getResources().getColor(R.color.delete_zone_target_color_over));
		}
	}

	@Override
	public void onDragStop(Draggable draggable, int mouseX, int mouseY,
						   int offsetX, int offsetY, DraggableView draggedView,
						   Object dragInfo) {
		if (isEnabled()) {
			bin.setImageLevel(1);
			final GradientDrawable background = (GradientDrawable) getBackground();
			background.setColor(getResources().getColor(R.color.delete_zone_target_color));
		}
	}

	@Override
	public void onDragOver(Draggable draggable, int mouseX, int mouseY,
						   int offsetX, int offsetY, DraggableView draggedView,
						   Object dragInfo) {
		//not implemented
	}

	@Override
	public boolean acceptDrop(Draggable draggable, int mouseX, int mouseY,
							  int offsetX, int offsetY, DraggableView draggedView,
							  Object dragInfo) {
		// Acceptance depends only on the enabled flag and visibility, not on the position or item
		// dragged.
		return isEnabled();
	}

	@Override
	public boolean isEnabled() {
		// A hidden or gone zone refuses drops and skips highlighting even when the flag is set.
		return this.enabled && getVisibility() == View.VISIBLE;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only stores the flag; the inherited enabled state of the view is left unchanged.
		this.enabled = enabled;
	}
}
