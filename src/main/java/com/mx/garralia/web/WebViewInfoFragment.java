/*
 * Shows a panel with the page title and URL taken from the fragment arguments under "title" and
 * "url"; tapping the back label dismisses the dialog fragment.
 */
package com.mx.garralia.web;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseDialogFragment;

public class WebViewInfoFragment  extends BaseDialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View infoView = View.inflate(getActivity(), R.layout.webview_info, null);
        infoView.setBackgroundColor(getContext().getResources().getColor(R.color.common_app_bg));
        bindViews(infoView);
        return infoView;
    }

    /**
     * Reads the arguments on each call, so they must be set before the view is created; a missing
     * key leaves that TextView empty. The view passed in must contain info_title, info_url and
     * label_back.
     */
    public void bindViews(View view) {
        TextView title = (TextView) view.findViewById(R.id.info_title);
        TextView url = (TextView) view.findViewById(R.id.info_url);
        url.setText(getArguments().getString("url"));
        title.setText(getArguments().getString("title"));
        view.findViewById(R.id.label_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
