/*
 * Shows the main page list. The adapter is created once per fragment in onCreate from the host
 * activity. Each onCreateView inflates the layout and attaches that same adapter to the new
 * RecyclerView with a WrapContentLinearLayoutManager.
 */
package com.calsano.mge.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calsano.mge.R;
import com.calsano.mge.adapter.MainPageRecyclerViewAdapter;

public class MgeMainFragment extends Fragment
{
	private MainPageRecyclerViewAdapter mAdapter;

	public MgeMainFragment()
	{
		// Required empty public constructor
	}

	/**
	 * Takes no arguments and sets no bundle.
	 */
	public static MgeMainFragment newInstance()
	{
		MgeMainFragment fragment = new MgeMainFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept in a field, so the adapter is reused when the view is recreated.
		mAdapter = new MainPageRecyclerViewAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_mge_main, container, false);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(false);

		final LinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(mAdapter);

		return view;
	}

}
