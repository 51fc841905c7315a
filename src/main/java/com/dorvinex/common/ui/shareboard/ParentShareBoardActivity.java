/*
 * Displays a board snapshot for sharing, built from the ShareBoardVO in the launching intent:
 * player headers with flags, clocks, ratings and result around a ShareBoardView, plus a grid for
 * picking the highlight color. onCreate calls populateViews before applyPosition because
 * populateViews assigns boardView, which applyPosition and reset use. The color arrays are loaded
 * before setupColorGrid, since ColorGridAdapter reads colors, drawables, pressedDrawables and
 * selectedColorIndex straight from the activity. The two typed arrays are recycled in onDestroy.
 */
package com.dorvinex.common.ui.shareboard;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.chess.core.R;
import app.board.PgnNotation;

import com.dorvinex.common.util.BoardUtil;
import com.dorvinex.common.util.PgnTextUtil;
import com.dorvinex.common.views.ShareBoardView;

public class ParentShareBoardActivity extends AppCompatActivity {
    public static final char[] boardKeyChars;
    private static final char[] imageKeyChars = new char[]{'S', 'h', 'a', 'r', 'e', 'B', 'o', 'a', 'r', 'd', 'I', 'm', 'a', 'g', 'e'};
    /**
     * Handed to FlagDrawables.drawFlag; while true, header flags are cleared but not drawn.
     */
    private static boolean suppressFlags;

    static {
        new String(imageKeyChars);
        boardKeyChars = new char[]{'S', 'h', 'a', 'r', 'e', 'B', 'o', 'a', 'r', 'd'};
        new String(boardKeyChars);
    }

    private ShareBoardView boardView;

    /**
     * Cell backgrounds indexed like colors: pressedDrawables supplies the cell at
     * selectedColorIndex and drawables supplies every other cell.
     */
    private TypedArray drawables;
    private TypedArray pressedDrawables;

    private int[] colors;
    /**
     * Grid position of the chosen highlight color; starting at 0 makes the first cell look
     * pressed.
     */
    private int selectedColorIndex = 0;
    protected View boardLayout;
    private ShareBoardVO boardData;
    protected View parentFrame;
    private TextView brandingView;
    /**
     * When true, populateViews skips every header view, so parentFrame and brandingView stay null.
     */
    protected boolean brandingHidden;

    private String getAppName() {
        return getString(R.string.app_name);
    }

    /**
     * The board view and layout are bound before the branding check, so applyPosition can run even
     * with headers hidden. The layout background comes from the board's border color string, which
     * Color.parseColor must accept.
     */
    private void populateViews(ShareBoardVO vo) {
        final int color = vo.color;
        final int highlightType = vo.highlightType;

        boardView = findViewById(R.id.shareBoardView);
        boardView.setColor(color);
        boardView.setSquareHighlightType(highlightType);
        boardLayout = findViewById(R.id.boardLayout);
        boardLayout.setBackgroundColor(Color.parseColor(boardView.getBorderColor()));

        if (!brandingHidden) {
            parentFrame = findViewById(R.id.layoutParentFrame);

            brandingView = findViewById(R.id.tvBranding);
            final String brandName = getAppName();
            brandingView.setText(brandName);

            TextView tvHeaderWhite = findViewById(R.id.tvHeaderWhite);
            TextView tvHeaderBlack = findViewById(R.id.tvHeaderBlack);

            // players, feds and ratings are read at index 0 for white and 1 for black, so each
            // needs two entries.
            final String[] players = vo.players;
            String white = players[0];
            String black = players[1];

            String tvHeaderWhiteText = PgnTextUtil.extractPlayerName(white);
            String tvHeaderBlackText = PgnTextUtil.extractPlayerName(black);

            // Three-letter federation codes are shown as flags, anything else as a text prefix
            final String[] feds = vo.feds;
            // A value that is not three letters, say "Open", becomes a prefix such as "Open Name"
            // when feds holds two entries. A three-letter value such as "NOR" instead asks
            // drawFlag for drawable "nor". A null value adds neither.
            if (feds.length == 2 && feds[0] != null && feds[0].length() != 3) {
                tvHeaderWhiteText = feds[0] + " " + tvHeaderWhiteText;
            } else if (feds[0] != null && feds[0].length() == 3) {
                FlagDrawables.drawFlag(tvHeaderWhite, feds[0].toLowerCase(), getApplicationContext(), suppressFlags);
            }

            if (feds.length == 2 && feds[1] != null && feds[1].length() != 3) {
                tvHeaderBlackText = feds[1] + " " + tvHeaderBlackText;
            } else if (feds[1] != null && feds[1].length() == 3) {
                FlagDrawables.drawFlag(tvHeaderBlack, feds[1].toLowerCase(), getApplicationContext(), suppressFlags);
            }

            tvHeaderWhite.setText(tvHeaderWhiteText);
            tvHeaderBlack.setText(tvHeaderBlackText);

            ((TextView) findViewById(R.id.tvHeaderResult)).setText(vo.result);

            final String[] clocks = vo.clocks;
            // Both clocks must be non-empty; otherwise the clock views keep the visibility set in
            // the layout.
            if (clocks != null && clocks.length == 2 && !TextUtils.isEmpty(clocks[0]) && !TextUtils.isEmpty(clocks[1])) {
                final TextView tvClockFen0 = findViewById(R.id.tvClockWhite);
                final TextView tvClockFen1 = findViewById(R.id.tvClockBlack);
                tvClockFen0.setText(clocks[0]);
                tvClockFen1.setText(clocks[1]);

                tvClockFen0.setVisibility(View.VISIBLE);
                tvClockFen1.setVisibility(View.VISIBLE);
            }

            final String rating0 = vo.ratings[0];
            // A "?" rating is treated like an empty one and is not shown.
            if (!TextUtils.isEmpty(rating0) && !"?".equals(rating0)) {
                TextView tv = findViewById(R.id.tvRatingWhite);
                // The null check lets a layout go without this view.
                if (tv != null) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(rating0);
                }
            }

            final String rating1 = vo.ratings[1];
            if (!TextUtils.isEmpty(rating1) && !"?".equals(rating1)) {
                TextView tv = findViewById(R.id.tvRatingBlack);
                if (tv != null) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(rating1);
                }
            }
        }
    }


    /**
     * Missing or wrongly sized square arrays fall back to -1 coordinates before going to
     * setHighlightSquares. The FEN is parsed into square bytes. When flipped, the view is told so
     * and the rows go through BoardUtil.flipRows before setBoard.
     */
    private void applyPosition(ShareBoardVO vo) {
        int[] toXY = vo.toXY;
        int[] fromXY = vo.fromXY;
        String fenString = vo.fen;
        final boolean flipBoard = vo.flipped;

        int toX = -1, toY = -1, fromX = -1, fromY = -1;
        if (toXY != null && toXY.length == 2) {
            toX = toXY[0];
            toY = toXY[1];
        }
        if (fromXY != null && fromXY.length == 2) {
            fromX = fromXY[0];
            fromY = fromXY[1];
        }

        boardView.setHighlightSquares(fromX, fromY, toX, toY);


        byte[] bits = PgnNotation.parseSquareBits(fenString);

        boardView.setFlipped(flipBoard);

        if (flipBoard) {
            bits = BoardUtil.flipRows(bits);
        }

        boardView.setBoard(bits);
    }

    /**
     * index comes from a grid position, which stays below colors.length because the adapter's
     * count is that length.
     */
    private void setHighlightColorAt(int index) {
        final int color = colors[index];
        boardView.setHighlightColor(color);
    }

    private void setupColorGrid() {
        GridView colorGrid = findViewById(R.id.colorGrid);
        final ColorGridAdapter adapter = new ColorGridAdapter(this);
        colorGrid.setAdapter(adapter);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is stored before notifyDataSetChanged so that the redrawn cells move
                // the pressed background to the new choice.
                selectedColorIndex = position;
                setHighlightColorAt(position);
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void drawArrow(View view) {
        boardView.showGrid = true;
    }

    public void hightlightSquare(View view) {
        boardView.allowDrawing = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_board);
        Intent intent = getIntent();
        if (intent != null) {
            // Without this extra the activity finishes; a null intent leaves the screen as
            // inflated.
            ShareBoardVO vo = intent.getParcelableExtra("share_board_vo");
            if (vo != null) {
                intent.getStringExtra("share_text");
                boardData = vo;
                populateViews(vo);
                applyPosition(vo);
                pressedDrawables = getResources().obtainTypedArray(R.array.share_board_drawable_pressed);
                drawables = getResources().obtainTypedArray(R.array.share_board_drawable);
                colors = getResources().getIntArray(R.array.share_board_colors);

                setupColorGrid();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover a run where onCreate finished early without loading the arrays.
        if (pressedDrawables != null) {
            pressedDrawables.recycle();
        }
        if (drawables != null) {
            drawables.recycle();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the board bitmap and reapplies the stored boardData, restoring the pieces and move
     * highlights from the intent.
     */
    public void reset(View view) {
        boardView.rebuildBitmap();
        applyPosition(boardData);
    }


    /**
     * Shows one cell per entry in the activity's colors. getItem returns null and the id is the
     * position, so clicks work by position only.
     */
    static class ColorGridAdapter extends BaseAdapter {
        private ParentShareBoardActivity activity;
        private LayoutInflater inflater;

        public ColorGridAdapter(ParentShareBoardActivity activity) {
            this.activity = activity;
            this.inflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return activity.colors.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int drawable;

            TypedArray array = null;
            if (activity.selectedColorIndex == position) {
                array = activity.pressedDrawables;
            } else {
                array = activity.drawables;
            }
            // A missing entry gives resource 0, which setBackgroundResource treats as no
            // background.
            drawable = array.getResourceId(position, 0);

            // A recycled cell only has its background swapped, so cells carry no other
            // per-position state.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.color_grid_cell, parent, false);
            }
            view.setBackgroundResource(drawable);
            return view;
        }
    }

    /**
     * Built by FlagDrawables and passed to Crashlytics as a recorded exception, not thrown.
     */
    static class FedNotFoundException extends Resources.NotFoundException {
        public FedNotFoundException(String message) {
            super(message);
        }
    }
}
