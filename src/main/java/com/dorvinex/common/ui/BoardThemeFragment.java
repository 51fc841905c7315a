/*
 * Shows a preview board whose color theme and square-highlight style the user picks, and saves the
 * picks to default shared preferences. newInstance packs the position, color index, pro flag and
 * highlight type into arguments, which onCreate reads back; onCreateView builds the views through
 * initViews; onActivityCreated lets saved state override the arguments, loads the color names,
 * draws the board and attaches the color list. A tap on a color row saves and broadcasts the color
 * and redraws the board. The highlight buttons change highlightType, which onPause saves and
 * broadcasts. colorNames must be loaded before setBoardTheme or the adapter's binding use it.
 */
package com.dorvinex.common.ui;

import app.core.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.board.PgnNotation;
import app.core.AppConstants;

import com.dorvinex.common.util.BoardAnimations;
import com.dorvinex.common.util.MoveAnnouncer;
import com.dorvinex.common.util.PrefsUtil;
import com.dorvinex.common.views.BaseBoardView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BoardThemeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BoardThemeFragment extends Fragment implements View.OnClickListener
{
	private static final String LOG_TAG = BoardThemeFragment.class.getSimpleName();
	private BaseBoardView boardView;
	private LinearLayoutManager layoutManager;

	/**
	 * One row per entry of the board drawable typed array. The row position is the color index,
	 * and rows past index 7 are locked unless isProUser is set.
	 */
	private static class BoardThemeAdapter extends RecyclerView.Adapter<BoardThemeAdapter.BoardThemeViewHolder>
	{
		private final BoardThemeFragment fragment;
		private final TypedArray boardIcons;
		private final View.OnClickListener colorClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The row position is looked up at click time, so one listener works for every
				// recycled row.
				int pos = fragment.recyclerView.getChildAdapterPosition(v);
				// Indexes 0 to 7 are free. For example, tapping position 9 without pro shows the
				// toast and saves nothing, but the preview below still switches to color 9.
				if ((pos > 7) && (!fragment.isProUser))
				{
					Toast pleaseUpgrade = Toast.makeText(fragment.getContext(), R.string.sry_pro_only, Toast.LENGTH_SHORT);
					pleaseUpgrade.setGravity(Gravity.CENTER, 0, 0);
					pleaseUpgrade.show();
				} else
				{
					final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
					final SharedPreferences.Editor editor = settings.edit();
					String pos_string = String.valueOf(pos);
					// Stored as a string. The broadcast carries the same string, so receivers need
					// not read the preference again.
					editor.putString("key_color", pos_string);
					PrefsUtil.apply(editor);
					
					// notify other activities of broadcast
					Intent intent = new Intent("intent_color_changed");
					intent.putExtra("key_color", pos_string);
					LocalBroadcastManager.getInstance(fragment.getContext()).sendBroadcast(intent);
				}
				
				// Kept so onSaveInstanceState and the redraw in onActivityResult use the last
				// tapped color.
				fragment.defaultColor = pos;
				// set the color
				fragment.setBoardTheme(fragment.fen, pos);
				
				// Scrolls to the first visible row so the snap helper settles the list after the
				// tap.
				int compactPos = fragment.layoutManager.findFirstVisibleItemPosition();
				fragment.layoutManager.smoothScrollToPosition(fragment.recyclerView, null, compactPos);
				
				// The reveal animation runs only on API 21 and above; older devices just redraw.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					BoardAnimations.revealBoard(fragment.boardView);
				}
			}
		};

		public BoardThemeAdapter(Context ctx, BoardThemeFragment boardThemeFragment)
		{
			// getItemCount is this array's length, and binding indexes colorNames by the same
			// position, so colorNames must have at least as many entries.
			boardIcons = ctx.getResources().obtainTypedArray(R.array.new_board_drawable);
			fragment = boardThemeFragment;
		}

		@Override
		public void onBindViewHolder(BoardThemeViewHolder holder, int position)
		{
			// Falls back to -1 when the entry holds no resource id.
			int iconId = boardIcons.getResourceId(position, -1);
			holder.icon.setBackgroundResource(iconId);
			
			if ((position > 7) && (!fragment.isProUser))
			{
				// Locked rows get the pro label text as their accessibility description instead of
				// the color name.
				holder.icon.setContentDescription(holder.proLabel.getText());
				holder.proLabel.setVisibility(View.VISIBLE);
			} else
			{
				holder.icon.setContentDescription(fragment.colorNames[position]);
				holder.proLabel.setVisibility(View.GONE);
			}
		}

		// Create new views (invoked by the layout manager)
		@Override
		public BoardThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// create a new view
			View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_board_theme, parent, false);
			
			// One shared listener is set on every row.
			root.setOnClickListener(colorClickListener);
			return new BoardThemeViewHolder(root);
		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount()
		{
			return boardIcons.length();
		}

		public class BoardThemeViewHolder extends RecyclerView.ViewHolder
		{
			ImageView icon;
			TextView proLabel;
			
			public BoardThemeViewHolder(View root)
			{
				super(root);
				icon = (ImageView) root.findViewById(R.id.boardicon);
				proLabel = (TextView) root.findViewById(R.id.tvProOnly);
			}
		}
	}

	private String fen;
	private FrameLayout boardLayout;
	private int defaultColor;
	private boolean isProUser;
	private ImageButton rectHighlightButton, arrowHighlightButton;
	private RecyclerView recyclerView;
	/**
	 * 0 selects the rectangle highlight, and onActivityCreated treats any other value as arrow.
	 * The buttons only ever set 0 or 1.
	 */
	private int highlightType;
	private String[] colorNames;

	private void initViews(View root)
	{
		boardView = (BaseBoardView) root.findViewById(R.id.boardView);
		boardLayout = (FrameLayout) root.findViewById(R.id.boardLayout);
		rectHighlightButton = (ImageButton) root.findViewById(R.id.btnSqHighRect);
		arrowHighlightButton = (ImageButton) root.findViewById(R.id.btnSqHighArrow);
		rectHighlightButton.setOnClickListener(this);
		arrowHighlightButton.setOnClickListener(this);
		recyclerView = (RecyclerView) root.findViewById(R.id.board_recycler_view);
		
		// The row size does not change with the adapter's contents, which lets RecyclerView skip
		// remeasuring.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		
		recyclerView.setLayoutManager(layoutManager);
		// Snapping centers the nearest color after a fling.
		LinearSnapHelper snapHelper = new LinearSnapHelper();
		snapHelper.attachToRecyclerView(recyclerView);
		
		// setting the correct button should be done after the type 
		// of highlight has been determined in onActivityCreated
		Button btnPieceStyle = (Button) root.findViewById(R.id.btnPieceStyle);
		btnPieceStyle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Shown through the child fragment manager, so the dialog belongs to this
				// fragment.
				PieceStyleDialogFragment psdf = new PieceStyleDialogFragment();
				psdf.show(BoardThemeFragment.this.getChildFragmentManager(), "psdf");
			}
		});
	}

	public BoardThemeFragment()
	{
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param fen             position shown on the board
	 * @param color           index of the board color
	 * @param isProUser       whether all colors may be chosen
	 * @param sqHighlightType type of the square highlight
	 * @return A new instance of fragment BoardThemeFragment.
	 */
	public static BoardThemeFragment newInstance(final String fen, int color, boolean isProUser, int sqHighlightType)
	{
		// The bundle keys used here must match the ones onCreate reads.
		BoardThemeFragment fragment = new BoardThemeFragment();
		Bundle args = new Bundle();
		args.putString("fen", fen);
		args.putInt("color", color);
		args.putBoolean("isp", isProUser);
		args.putInt("sqhigh", sqHighlightType);
		Log.d(LOG_TAG, "new instance, default color " + color);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * sets the boardView's colors and gives the surrounding
	 * layout the color of the board's border.
	 */
	private void applyBoardColor(byte[] board, int color)
	{
		styleBoard(boardView, color);
		
		// set the color of the surrounding layout the same as
		// the board's border
		boardLayout.setBackgroundColor(Color.parseColor(boardView.getBorderColor()));
	}

	private void setBoardTheme(String fen, int color)
	{
		Log.d(LOG_TAG, "setthe board color " + color);
		byte[] board = PgnNotation.parseSquareBits(fen);
		// set the piece theme
		String styleStr = PreferenceManager.getDefaultSharedPreferences(getContext())
				                  .getString("key_piece", "0");
		// The piece style is stored as a string with default "0". A non-numeric value makes
		// parseInt throw NumberFormatException.
		int pieceStyle = Integer.parseInt(styleStr);
		boardView.setFont(pieceStyle);
		applyBoardColor(board, color);
		// color must be a valid index into colorNames, which onActivityCreated loads before the
		// first call.
		String colorString = colorNames[color];
		getActivity().setTitle(colorString);
		// Announces the chosen color name for accessibility users, in addition to setting it as
		// the screen title.
		MoveAnnouncer.announce(getContext(), getString(R.string.acc_board_theme_color_chosen, colorString));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// On re-creation, onActivityCreated reads these values and they replace the argument
		// values set in onCreate.
		outState.putInt("color", defaultColor);
		outState.putInt("sqhigh", highlightType);
	}

	/**
	 * Has no methods. onAttach only requires the host context to implement it.
	 */
	public interface OnBoardThemeFragInteractionListener
	{
	}

	/**
	 * Exactly one of the two highlight buttons stays selected.
	 */
	public void selectArrowHighlight()
	{
		arrowHighlightButton.setSelected(true);
		rectHighlightButton.setSelected(false);
	}

	public void selectRectHighlight()
	{
		rectHighlightButton.setSelected(true);
		arrowHighlightButton.setSelected(false);
	}

	/**
	 * set up the board with the default position, a highlight and its colors.
	 */
	void styleBoard(BaseBoardView boardView, int color)
	{
		// The default position is copied into a new array, so the view never gets the shared
		// constant array itself.
		byte[] board = new byte[64];
		System.arraycopy(AppConstants.defaultBoard, 0,
				board, 0, 64);

		// a constant highlight so there is something to look at
		boardView.setHighlightSquares(4, 6, 4, 4);
		boardView.highlightType = highlightType;
		boardView.setColor(color);
		boardView.setBoard(board);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Without saved state, the values from the arguments stay in effect.
		if (savedInstanceState != null)
		{
			defaultColor = savedInstanceState.getInt("color");
			highlightType = savedInstanceState.getInt("sqhigh");
			Log.d(LOG_TAG, "savedinstance state, mdefault color " + defaultColor + " highlight type " + highlightType);
		}
		
		// Must come before setBoardTheme, which indexes this array by color.
		colorNames = getResources().getStringArray(R.array.colors);
		Log.d(LOG_TAG, "on activity created, mdefault color " + defaultColor);
		setBoardTheme(fen, defaultColor);
		BoardThemeAdapter adapter = new BoardThemeAdapter(getContext(), this);
		recyclerView.setAdapter(adapter);
		
		if (highlightType == 0)
		{
			selectRectHighlight();
		} else
		{
			selectArrowHighlight();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(LOG_TAG, "onactivity result");
		// Only request code 1 with RESULT_OK is handled. The "kpin" extra, default 0, becomes the
		// piece preference, and the board is redrawn with the current color.
		if ((requestCode == 1) && (resultCode == Activity.RESULT_OK))
		{
			int index = data.getIntExtra("kpin", 0);
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
			final SharedPreferences.Editor editor = settings.edit();
			editor.putString("key_piece", String.valueOf(index));
			PrefsUtil.apply(editor);
			Log.d(LOG_TAG, "saved index " + index);
			setBoardTheme(fen, defaultColor);
		}
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// A host context that does not implement the interface fails right at attach with a
		// RuntimeException.
		if (context instanceof OnBoardThemeFragInteractionListener)
		{
			OnBoardThemeFragInteractionListener listener = (OnBoardThemeFragInteractionListener) context;
		} else
		{
			throw new RuntimeException(context.toString() + " must implement OnBoardThemeFragInteractionListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without arguments, the fields keep Java defaults: null position, color 0, no pro access
		// and rectangle highlight.
		if (getArguments() != null)
		{
			fen = getArguments().getString("fen");
			defaultColor = getArguments().getInt("color");
			isProUser = getArguments().getBoolean("isp");
			highlightType = getArguments().getInt("sqhigh");
		}
		Log.d(LOG_TAG, "oncreate default color " + defaultColor);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_board_theme, container, false);
		initViews(root);
		return root;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saved and broadcast on every pause, even if the type did not change.
		String newHighlightString = String.valueOf(highlightType);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("key_sq_highlight", newHighlightString);
		PrefsUtil.apply(editor);
		// notify other fragments of the pref change
		Intent intent = new Intent("intent_sq_high_type_changed");
		intent.putExtra("key_sq_highlight", newHighlightString);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
	
	@Override
	public void onClick(View view)
	{
		
		if (view.getId() == R.id.btnSqHighRect)
		{
			selectRectHighlight();
			
			// Both the fragment's copy and the view's field are updated. Passing the view's
			// current board back to setBoard then redraws it with the new highlight type.
			highlightType = 0;
			boardView.highlightType = 0;
			boardView.setBoard(boardView.board);
			
		} else if (view.getId() == R.id.btnSqHighArrow)
		{
			selectArrowHighlight();
			highlightType = 1;
			boardView.highlightType = 1;
			boardView.setBoard(boardView.board);
		}
	}
}
