/*
 * Connects the views of the dialog_update layout to typed fields. The inflate methods build the
 * view tree from that layout and pass it to bind. bind looks up each required child by id and
 * returns a binding that holds them all, or throws naming the first id it cannot find. Callers use
 * the public final fields for the views and getRoot for the top view.
 */
package world.florenda.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.florenda.app.R;

public final class DialogUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView updateMore;

  @NonNull
  public final TextView updateNotes;

  @NonNull
  public final ScrollView updateNotesScroll;

  @NonNull
  public final ProgressBar updateProgress;

  @NonNull
  public final TextView updateSummary;

  @NonNull
  public final TextView updateTitle;

  private DialogUpdateBinding(@NonNull LinearLayout rootView, @NonNull TextView updateMore,
      @NonNull TextView updateNotes, @NonNull ScrollView updateNotesScroll,
      @NonNull ProgressBar updateProgress, @NonNull TextView updateSummary,
      @NonNull TextView updateTitle) {
    this.rootView = rootView;
    this.updateMore = updateMore;
    this.updateNotes = updateNotes;
    this.updateNotesScroll = updateNotesScroll;
    this.updateProgress = updateProgress;
    this.updateSummary = updateSummary;
    this.updateTitle = updateTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attaching, the inflated root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; the root is added afterwards only when asked, so
    // attachToParent true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.dialog_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Lookups run in a fixed order, so only one missing view is reported: if update_notes and
    // update_title are both absent, id still holds update_notes when the block is left.
    missingId: {
      id = R.id.update_more;
      TextView updateMore = ViewBindings.findChildViewById(rootView, id);
      if (updateMore == null) {
        break missingId;
      }

      id = R.id.update_notes;
      TextView updateNotes = ViewBindings.findChildViewById(rootView, id);
      if (updateNotes == null) {
        break missingId;
      }

      id = R.id.update_notes_scroll;
      ScrollView updateNotesScroll = ViewBindings.findChildViewById(rootView, id);
      if (updateNotesScroll == null) {
        break missingId;
      }

      id = R.id.update_progress;
      ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      id = R.id.update_summary;
      TextView updateSummary = ViewBindings.findChildViewById(rootView, id);
      if (updateSummary == null) {
        break missingId;
      }

      id = R.id.update_title;
      TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateTitle == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here instead of building a binding.
      return new DialogUpdateBinding((LinearLayout) rootView, updateMore, updateNotes,
          updateNotesScroll, updateProgress, updateSummary, updateTitle);
    }
    // This point is reached only through a break, so id is the first missing child's id, turned
    // into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
