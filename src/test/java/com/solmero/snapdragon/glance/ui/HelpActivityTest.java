/*
 * Checks that tapping the first FAQ question expands its group and that the child row shows the
 * answer. The faq string array is read as question and answer pairs, so pairs[1] is the first
 * question's answer. The answer is compared in its Html.fromHtml form, since that is what the
 * view's text holds.
 */
package com.solmero.snapdragon.glance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.solmero.snapdragon.glance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelpActivityTest {

  @Test
  public void tappingAQuestionShowsItsAnswer() {
    final HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
    final ExpandableListView faq = (ExpandableListView) help.findViewById(R.id.faq_list);
    final String[] pairs = help.getResources().getStringArray(R.array.faq);

    // Position 0 is the first group header, so this click expands it.
    faq.performItemClick(faq.getChildAt(0), 0, 0);
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(faq.isGroupExpanded(0));
    // With group 0 expanded, the child at index 1 is that group's answer row.
    final View answerRow = faq.getChildAt(1);
    final TextView answer = (TextView) answerRow.findViewById(R.id.faq_answer);
    // The answer row reuses the layout that holds the question view, but keeps that view hidden.
    assertEquals(View.GONE, answerRow.findViewById(R.id.faq_question).getVisibility());
    assertEquals(Html.fromHtml(pairs[1]).toString(), answer.getText().toString());
  }
}
