/*
 * Shows an array of TermsSection objects in a RecyclerView as one vertical LinearLayout per
 * section, with a title TextView above a body TextView. The views are built in code rather than
 * inflated. Binding sets the plain title and the body as converted by HtmlTextUtil.toSpanned.
 */
package com.veldetia.smpl.menu;

import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldetia.smpl.support.HtmlTextUtil;

/**
 * Lists the Terms and Conditions sections, each as its title above its body.
 */
public class TermsAdapter extends RecyclerView.Adapter<TermsAdapter.ViewHolder> {

    private final TermsSection[] sections;

    public TermsAdapter(TermsSection[] sections) {
        this.sections = sections;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(parent.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // RecyclerView.LayoutParams are needed because the RecyclerView is the parent, and wrap
        // content lets each section take the height of its text.
        layout.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TermsSection section = sections[position];
        holder.title.setText(section.title);
        holder.body.setText(HtmlTextUtil.toSpanned(section.body));
    }

    @Override
    public int getItemCount() {
        // A null array counts as zero sections, so onBindViewHolder is never called to index into
        // it.
        return sections == null ? 0 : sections.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView body;

        ViewHolder(LinearLayout layout) {
            super(layout);
            title = new TextView(layout.getContext());
            body = new TextView(layout.getContext());
            // LinkMovementMethod makes links inside the spanned body tappable.
            body.setMovementMethod(LinkMovementMethod.getInstance());
            layout.addView(title);
            layout.addView(body);
        }
    }
}
