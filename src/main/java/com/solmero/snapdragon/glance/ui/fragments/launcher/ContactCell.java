/*
 * Builds and binds one launcher cell for a contact: either a phone or SMS shortcut to a number, or
 * a direct contact found by its picker id. The factory methods set the number or id. Each getView
 * call inflates or reuses a CellView, then getContactInfo resolves the name, number, id and a
 * scaled, framed photo through ContactsDbQuery, and renderCell turns them into the label, photo,
 * method icon, badge and click intent. The loaded values stay in fields that onCellClicked, equals
 * and the getters read later, so they reflect the last bind. copyOf copies every field except the
 * view holder.
 */
package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.contacts.ContactInfo;
import com.solmero.snapdragon.glance.data.contacts.ContactMethod;
import com.solmero.snapdragon.glance.data.contacts.ContactsDbQuery;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.util.BitmapUtil;
import com.solmero.snapdragon.glance.util.Util;

class ContactCell implements LauncherCell {

	private static final Logger logger = GlanceLoggerFactory.getLogger();
	/**
	 * Null for a direct contact; getType, renderCell, equals and hashCode all branch on it.
	 */
	private final ContactMethod contactMethod;
	private final LayoutInflater inflater;
	private final Context context;
	private final ContactsDbQuery contactsDbQuery;
	private final ContentResolver contentResolver;
	/**
	 * Pushed to the CellView on every getView, so setDraggable takes effect at the next bind.
	 */
	private boolean draggable;

	/**
	 * Rebuilt by each renderCell and null until the first bind, so a click before any getView does
	 * nothing.
	 */
	private Intent clickIntent;
	/**
	 * Set by getView; disableBadge touches the badge view only once this is non-null.
	 */
	private ViewHolder viewHolder;

	/**
	 * Passed to Util.makeCallIntent for PHONE cells; the id-based constructor sets it to false.
	 */
	private final boolean dialImmediately;
	private boolean badgeDisabled;

	private String contactName;
	private String contactNumber;
	private Drawable contactPhoto;

	private final int contactPhotoFrameColor;
	private final  int contactPhotoBackgroundColor;

	private  final int contactPhotoSize;
	private final Bitmap unknownContactPhoto;

	private boolean showLabel = true;
	/**
	 * Picker id for direct contacts, replaced by the loaded contact's id; zero or below counts as
	 * unknown in lookups and equals.
	 */
	private long id;

	/**
	 * Caches the label, method icon and badge views of one inflated cell, stored as the view's tag
	 * so a reused view skips the lookups.
	 */
	private static class ViewHolder {

		private ViewHolder(TextView mainView, ImageView method, View badge) {
			this.mainView = mainView;
			this.method = method;
			this.badge = badge;
		}

		final TextView mainView;
		final ImageView method;
		private View badge;

		@Override
		public String toString() {
			return ContactCell.class.getSimpleName();
		}
	}

	/**
	 * Direct-contact form: no method and no number, so getContactInfo looks the contact up by id.
	 */
	private ContactCell(Context context, long id,
						ContactsDbQuery contactsDbQuery, boolean draggable) {

		this.context = context;
		this.id = id;
		this.dialImmediately = false;
		this.contactMethod = null;
		this.draggable = draggable;
		inflater = LayoutInflater.from(context);
		this.contactsDbQuery = contactsDbQuery;
		this.contentResolver = this.context.getContentResolver();

		// The dimension is truncated to whole pixels and used as both photo width and height.
		this.contactPhotoSize = (int) context.getResources().
				getDimension(R.dimen.launcher_icon_size);

		this.contactPhotoFrameColor = context.getResources().
				getColor(R.color.contact_pic_frame_color);

		this.contactPhotoBackgroundColor = context.getResources().
				getColor(R.color.contact_pic_background_color);

		// The cast needs the resource to be a bitmap drawable; its bitmap is the fallback photo.
		this.unknownContactPhoto =  ((BitmapDrawable) context.
				getResources().getDrawable(R.drawable.unknown_contact)).getBitmap();
	}

	private ContactCell(final Context context, final ContactMethod contactMethod,
						final boolean dialImmediately,
						final ContactsDbQuery contactsDbQuery, final boolean draggable) {

		this.context = context;
		this.contactMethod = contactMethod;
		this.dialImmediately = dialImmediately;
		this.draggable = draggable;
		inflater = LayoutInflater.from(context);
		this.contactsDbQuery = contactsDbQuery;
		this.contentResolver = this.context.getContentResolver();

		this.contactPhotoSize = (int) context.getResources().
				getDimension(R.dimen.launcher_icon_size);

		this.contactPhotoFrameColor =
				context.getResources().getColor(R.color.contact_pic_frame_color);

		this.contactPhotoBackgroundColor =
				context.getResources().getColor(R.color.contact_pic_background_color);

		this.unknownContactPhoto =
				((BitmapDrawable) context.getResources().getDrawable(R.drawable.unknown_contact)).getBitmap();
	}

	/**
	 * The copy has no view holder, so its badge is only updated once its own getView runs.
	 */
	private ContactCell(ContactCell contactCell) {
		this.dialImmediately = contactCell.dialImmediately;
		this.inflater = contactCell.inflater;
		this.context = contactCell.context;
		this.contactMethod = contactCell.contactMethod;
		this.draggable = contactCell.draggable;
		this.contactsDbQuery = contactCell.contactsDbQuery;
		this.contentResolver = contactCell.contentResolver;
		this.contactPhotoFrameColor = contactCell.contactPhotoFrameColor;
		this.contactPhotoSize = contactCell.contactPhotoSize;
		this.unknownContactPhoto = contactCell.unknownContactPhoto;
		this.contactNumber = contactCell.contactNumber;
		this.contactPhoto = contactCell.contactPhoto;
		this.contactName = contactCell.contactName;
		this.clickIntent = contactCell.clickIntent;
		this.badgeDisabled = contactCell.badgeDisabled;
		this.showLabel = contactCell.showLabel;
		this.id = contactCell.id;
		this.contactPhotoBackgroundColor = contactCell.contactPhotoBackgroundColor;
	}

	/**
	 * Number-based form; the number is set after construction and drives the lookup in
	 * getContactInfo.
	 */
	static ContactCell create(Context context, String contactNumber,
							  ContactMethod contactMethod, boolean dialImmediately,
							  ContactsDbQuery contactsDbQuery, boolean draggable) {

		ContactCell contactCell = new ContactCell(context, contactMethod, dialImmediately,
				contactsDbQuery, draggable);

		contactCell.contactNumber = contactNumber;
		return contactCell;
	}

	static ContactCell create(Context context, long id,
							  ContactsDbQuery contactsDbQuery, boolean draggable) {

		return new ContactCell(context, id, contactsDbQuery, draggable);
	}

	static ContactCell copyOf(ContactCell contactCell) {
		return new ContactCell(contactCell);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		CellView view;

		if (convertView == null) {
			view = (CellView) inflater.inflate(R.layout.launcher_cell_contact, null);
			viewHolder = new ViewHolder((TextView) view.findViewById(R.id.launcher_icon_view),
					(ImageView) view.findViewById(R.id.contact_method),
					view.findViewWithTag(context.getString(R.string.tag_badge)));

			view.setTag(viewHolder);

		} else {
			view = (CellView) convertView;
			viewHolder = (ViewHolder) view.getTag();
		}

		view.setCanDrag(draggable);

		// Loading must come before rendering, since renderCell reads the name, number, id and
		// photo it sets.
		getContactInfo();
		renderCell();

		return view;
	}

	@Override
	public CellType getType() {
		return (contactMethod == null)
				? CellType.DIRECT_CONTACT : CellType.CONTACT;
	}

	@Override
	public boolean hasBadge() {
		return !badgeDisabled;
	}

	@Override
	public void onCellClicked(View cellView, ViewGroup parent) {

		if (clickIntent != null) {
			context.startActivity(clickIntent);
		}
	}

	/**
	 * A number lookup wins over an id lookup. With neither, or no match, the label falls back to
	 * the raw number, for example "5551234" stays "5551234", and the photo falls back to the
	 * unknown-contact bitmap. Any exception is logged and leaves the earlier field values in
	 * place.
	 */
	private void getContactInfo() {

		try {
			ContactInfo contactInfo = null;
			if (contactNumber != null) {

				contactInfo = contactsDbQuery.getContactInfo(contactNumber);
			} else if (id > 0) {
				contactInfo = contactsDbQuery.
						getDirectContactInfoByContactPickerId(id);
			}

			if (contactInfo != null) {
				contactNumber = contactInfo.getNumber();
				contactName = contactInfo.getName();
				id = contactInfo.getId();

				// A contact with an empty name is labelled with its number.
				if (TextUtils.isEmpty(contactName)) {
					contactName = contactInfo.getNumber();
				}
			} else {
				contactName = contactNumber;
			}

			Bitmap bmp = (contactInfo != null)
					? Util.getContactPhotoBmp
					(context, contactInfo.getPhotoThumbUri())
					: unknownContactPhoto;

			// A null thumbnail result also falls back to the unknown-contact bitmap, so scaling
			// always gets a bitmap.
			if (bmp == null) {
				bmp = unknownContactPhoto;
			}

			// Scaled to a square of contactPhotoSize on the background color, then framed.
			bmp = BitmapUtil.scaleContactPhoto(context, bmp,
					contactPhotoBackgroundColor, contactPhotoSize,
					contactPhotoSize);

			bmp = BitmapUtil.frame(bmp, contactPhotoFrameColor);
			contactPhoto = new BitmapDrawable(context.getResources(), bmp);

		} catch (Exception ex) {
			logger.e("ContactCell: ", ex);
		}

	}

	private void renderCell() {

		if (contactMethod == ContactMethod.PHONE) {
			String phoneNumberWithCountryCode = contactNumber;
			// Numbers starting with neither "0" nor "+" get a "+" prefix: "4915123" becomes
			// "+4915123", while "030123" and "+4930" stay as they are.
			if (!contactNumber.startsWith("0") && !contactNumber.startsWith("+")) {
				phoneNumberWithCountryCode = "+" + contactNumber;
			}

			clickIntent = Util.makeCallIntent(phoneNumberWithCountryCode,
					dialImmediately);
		} else if (contactMethod == ContactMethod.SMS) {
			// SMS intent with an empty message body.
			clickIntent = Util.makeSmsIntent(context, contactNumber, "");
		} else {
			// Direct contacts open the contact by its current id.
			clickIntent = Util.makeContactIntent(id);
		}

		if (showLabel) {
			viewHolder.mainView.setText(contactName);
		} else {
			viewHolder.mainView.setText(null);
		}

		// The photo is drawn above the label text.
		viewHolder.mainView.setCompoundDrawablesWithIntrinsicBounds(null,
				contactPhoto, null, null);

		if (contactMethod == ContactMethod.PHONE) {
			viewHolder.method.setVisibility(View.VISIBLE);
			viewHolder.method.setImageResource(R.drawable.phone);
		} else if (contactMethod == ContactMethod.SMS) {
			viewHolder.method.setVisibility(View.VISIBLE);
			viewHolder.method.setImageResource(R.drawable.msg);
		} else {
			// Direct contacts show no method icon.
			viewHolder.method.setVisibility(View.GONE);
		}

		viewHolder.badge.setVisibility(badgeDisabled ? View.GONE : View.VISIBLE);
	}

	@Override
	public void disableBadge(boolean disableBadge) {
		this.badgeDisabled = disableBadge;
		// Before the first bind only the flag is kept; renderCell applies it later.
		if (viewHolder != null) {
			this.viewHolder.badge.setVisibility(disableBadge ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void showLabel(boolean showLabel) {
		// Only stored; the label changes at the next getView.
		this.showLabel = showLabel;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ContactCell that = (ContactCell) o;

		// Numbers are compared only when both cells have one, and ids only when both are
		// positive. hashCode uses the method, and the number only for cells with a method.
		if (contactMethod != that.contactMethod) return false;
		if ((contactNumber != null) && (that.contactNumber != null) && !contactNumber.equals(that.contactNumber)) return false;
		// Example: a PHONE cell with number "123" and id 0 equals a PHONE cell with "123" and id
		// 7, because the zero id is skipped.
		if ((id > 0) && (that.id > 0) && id != that.id) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// direct contacts have no contact method and may have no number yet
		int result = contactMethod != null ? contactMethod.hashCode() : 0;
		result = 31 * result + (contactMethod != null && contactNumber != null ? contactNumber.hashCode() : 0);
		return result;
	}

	public ContactMethod getContactMethod() {
		return contactMethod;
	}

	public String getContactName() {
		return contactName;
	}

	public String getContactNumber() {
		return contactNumber;
	}

	/**
	 * Can change after a bind, since getContactInfo replaces it with the loaded contact's id.
	 */
	public long getId() {
		return id;
	}

	@Override
	public void setDraggable(final boolean draggable) {
		// Only stored; the view picks it up at the next getView.
		this.draggable = draggable;
	}
}
