/*
 * Wraps a Context so that the platform's overscroll edge and glow drawables, when loaded through
 * it, are swapped for the app's own drawables tinted with a multiply colour filter. getResources
 * returns an inner Resources subclass that resolves the platform ids by reflection when built and
 * makes the swap in getDrawable. The most recently loaded edge and glow are kept on the outer
 * object so setEdgeEffectColor can retint them later.
 */
package com.solmero.snapdragon.glance.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

import java.lang.reflect.Field;

public class CustomEdgeEffectLoader extends ContextWrapper {

	private Drawable edge;
	private Drawable glow;
	private int edgeEffectColor;
	private static final Logger logger = GlanceLoggerFactory.getLogger();
	private LocalResources localResources;

	public CustomEdgeEffectLoader(Context base) {
		this(base, 0);
	}

	public CustomEdgeEffectLoader(Context base, int edgeEffectColor) {
		super(base);
		this.edgeEffectColor = edgeEffectColor;
		Resources resources = base.getResources();
		// The replacement Resources shares the base context's assets, display metrics and
		// configuration.
		localResources = new LocalResources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());

	}
	
	/**
	 * Retints only the drawables already loaded; ones loaded later take the stored colour when
	 * they are created.
	 */
	public void setEdgeEffectColor(int edgeEffectColor) {
		this.edgeEffectColor = edgeEffectColor;
		if (edge != null) {
			edge.setColorFilter(edgeEffectColor, PorterDuff.Mode.MULTIPLY);
		}
		if (glow != null) {
			glow.setColorFilter(edgeEffectColor, PorterDuff.Mode.MULTIPLY);
		}
	}

	@Override
	public Resources getResources() {
		return localResources;
	}

	private class LocalResources extends Resources {

		private int androidsOverScrollEdge;
		private int androidsOverScrollGlow;

		LocalResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
			super(assets, metrics, config);
			androidsOverScrollEdge = getAndroidDrawableId("overscroll_edge");
			androidsOverScrollGlow = getAndroidDrawableId("overscroll_glow");
		}

		/**
		 * Reads the static field of that name from the platform's internal drawable class. On any
		 * failure it logs and returns 0.
		 */
		private int getAndroidDrawableId(String drawableName) {
			int id = 0;
			try {
				final Class<?> resClass = Class.forName("com.android.internal.R$drawable");
				final Field field = resClass.getField(drawableName);
				id = (Integer) field.get(null);
			} catch (final Exception e) {
				logger.e("CustomEdgeEffectLoader.getAndroidDrawableId()", "Cannot find android resource %s", e, drawableName);
			}
			return id;
		}

		@Override
		public Drawable getDrawable(int id) throws NotFoundException {

			Drawable d = null;
			
			// Each request loads the replacement from the base context's own resources and stores
			// it, replacing the reference used for retinting.
			if (id == androidsOverScrollEdge) {
				CustomEdgeEffectLoader.this.edge = CustomEdgeEffectLoader.this.getBaseContext().getResources().getDrawable(R.drawable.overscroll_edge);
				d = edge;
			} else if (id == androidsOverScrollGlow) {
				CustomEdgeEffectLoader.this.glow = CustomEdgeEffectLoader.this.getBaseContext().getResources().getDrawable(R.drawable.overscroll_glow);
				d = glow;
			} else {
				// Any other id goes through the normal lookup unchanged.
				return super.getDrawable(id);
			}
            if (d != null) {
                    d.setColorFilter(edgeEffectColor, PorterDuff.Mode.MULTIPLY);
            }
            return d;
		}
	}
}
