/*
 * Shows a help screen as an expandable list of FAQ entries, with each question as a group row and
 * its HTML answer as that group's single child row. onCreate reads question/answer pairs from a
 * string array resource into faqList and then attaches the adapter. The adapter builds both row
 * kinds from the same item layout and hides the text view that does not apply. Answers are parsed
 * with Html.fromHtml through ExtraHtmlTagHandler, which adds bullets for list items and passes
 * other tags to its base handler. Clicks on handled tags come back to htmlTagClicked, which hands
 * the tag string to Util.sendEmail.
 */
package com.solmero.snapdragon.glance.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.util.GlanceHtmlTagHandler;
import com.solmero.snapdragon.glance.util.Util;

import java.util.List;

import org.xml.sax.XMLReader;

public class HelpActivity extends Activity implements GlanceHtmlTagHandler.GlanceHtmlTagClickedListener {

	private LayoutInflater layoutInflater;
	/**
	 * Filled once by loadFaqList. The adapter reads its size and items by position, so list order
	 * is the resource order.
	 */
	private final List<FAQ> faqList;
	private ExtraHtmlTagHandler tagHandler;

	/**
	 * constructor
	 */
	public HelpActivity() {
		this.faqList = Lists.newArrayList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.act_help);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		loadFaqList();
		layoutInflater = LayoutInflater.from(this);
		final ExpandableListView faqListView = (ExpandableListView) findViewById(R.id.faq_list);
		faqListView.setAdapter(new FAQExtendedAdapter());
		// The adapter reads this field each time it builds an answer row, so it must be set before
		// any group is expanded.
		tagHandler = new ExtraHtmlTagHandler(this);
	}

	private void loadFaqList() {
		try {
			// Load FAQ question and answer pairs from string resources
			final String[] faqArray = getResources().getStringArray(R.array.faq);
			FAQ faq = new FAQ();
			// Entries alternate question, answer. On each even i a new FAQ is filled from i and
			// i+1, and on the following odd i it is appended. For example, 4 entries give two
			// FAQs, added at i=1 and i=3. With an odd-length array, faqArray[i+1] throws on the
			// last index, and the catch turns that into a RuntimeException.
			for (int i = 0; i < faqArray.length; i++) {
				if ((i & 1) == 0) {
					// create FAQ item
					faq = new FAQ();
					faq.question = faqArray[i];
					faq.answer = faqArray[i + 1];
				} else {
					// save FAQ item
					faqList.add(faq);
				}

			}
		} catch (final Exception e) {
			throw new RuntimeException("Problem with FAQ please check resources");
		}
	}

	@Override
	public void htmlTagClicked(View tagView, String tag) {
		// Called by the base tag handler when a handled tag in an answer is clicked. The tag
		// string goes to Util.sendEmail with the FAQ email subject and an empty body.
		Util.sendEmail(this, tag, getString(R.string.faq_email_subject), "");
	}

	private final class FAQExtendedAdapter extends BaseExpandableListAdapter {

		/**
		 * Item objects and ids are not used, because rows are built straight from faqList by
		 * position.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_item_faq, parent, false);
				holder = new Holder();
				holder.question = (TextView) convertView.findViewById(R.id.faq_question);
				holder.answer = (TextView) convertView.findViewById(R.id.faq_answer);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final FAQ faq = faqList.get(groupPosition);

			// Child rows reuse the item layout but hide the question and show only the answer.
			// LinkMovementMethod lets links and clickable spans in the answer respond to taps.
			holder.question.setVisibility(View.GONE);
			holder.answer.setMovementMethod(LinkMovementMethod.getInstance());
			holder.answer.setText(Html.fromHtml(faq.answer, null, tagHandler));
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each FAQ has exactly one child, its answer.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return faqList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			Holder holder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_item_faq, parent, false);
				holder = new Holder();
				holder.question = (TextView) convertView.findViewById(R.id.faq_question);
				holder.answer = (TextView) convertView.findViewById(R.id.faq_answer);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final FAQ faq = faqList.get(groupPosition);
			holder.answer.setVisibility(View.GONE);
			holder.question.setText(faq.question);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		private final class Holder {
			TextView question;
			TextView answer;
		}
	}

	private final class FAQ {
		String question;
		String answer;
	}

	private final class ExtraHtmlTagHandler extends GlanceHtmlTagHandler {

		/**
		 * Flips on every li callback, so it is true before an opening li and false before the
		 * matching closing li. A single instance is shared by every answer the adapter renders.
		 */
		boolean first = true;

		ExtraHtmlTagHandler(GlanceHtmlTagHandler.GlanceHtmlTagClickedListener listener) {
			super(listener);
		}

		@Override
		public void handleTag(final boolean opening, final String tag, final Editable output, final XMLReader xmlReader) {
			super.handleTag(opening, tag, output, xmlReader);
			if (tag.equalsIgnoreCase("li")) {
				// On the opening li a bullet is appended. A newline goes before it unless the text
				// already ends in one. Empty output reads as char 0, so it also gets the leading
				// newline.
				final char lastChar = output.length() > 0 ? output.charAt(output.length() - 1) : 0;
				if (first) {
					if (lastChar == '\n') {
						output.append("\t\u2022  ");
					} else {
						output.append("\n\t\u2022  ");
					}
					first = false;
				} else {
					first = true;
				}
			}
		}
	}
}
