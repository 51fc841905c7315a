/*
 * Lets the user build a chess position from a piece tray and returns it to the host activity as a
 * FEN string. onCreate reads the arguments and creates a PositionSetupController, onCreateView
 * builds and wires the views, and onActivityCreated styles the board and has the controller load
 * the starting FEN. The controller stores each edit and calls back through the BoardSetupListener
 * methods here to redraw squares and fill the side-to-move, move-number and castling controls. On
 * Done, submitPosition checks that both kings are present, then encodes the board and form into a
 * FEN and hands it to the activity's PositionSetupCallback.
 */
package com.dorvinex.common.positionsetup;

import app.core.R;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.dorvinex.common.ui.ConfirmDialogFragment;
import com.dorvinex.common.ui.IndexListener;
import com.dorvinex.common.util.BoardUtil;
import com.dorvinex.common.util.MoveAnnouncer;
import com.dorvinex.common.util.PermissionUtil;
import com.dorvinex.common.views.BaseBoardView;
import com.dorvinex.common.views.PieceTextView;
import com.dorvinex.common.views.TypefaceCache;

import androidx.core.view.ViewCompat;

import app.core.AppConstants;
import app.core.MainUtil;
import accessibility.BoardAccessHelper;

/**
 * Class allows users to setup a position by selecting pieces from a tray and placing them on the chessboard
 */
public class PositionSetupFragment extends Fragment implements View.OnClickListener,
        IndexListener, BoardSetupListener, BoardAccessHelper.BoardListener {
    private static final String logTag = PositionSetupFragment.class.getSimpleName();

    /**
     * Board orientation, passed to the controller and to BoardUtil.encodeBoard; the
     * invert-coordinates menu item toggles it, so the encoded FEN follows the current value.
     */
    private boolean flipped;
    private int fontStyle;
    private int boardColor;
    /**
     * Standard starting position, used when the arguments carry no FEN; onActivityCreated restores it if KEY_FEN
     * was absent.
     */
    private String startFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    /**
     * When true, tray pieces and side-to-move buttons show drawables instead of text, and the
     * selected tray piece is dimmed with alpha rather than only recoloured.
     */
    private boolean showPieceImages;

    private Toolbar toolbar;
    private FrameLayout boardLayout;

    /**
     * Coordinates of the last ACTION_UP on the board, written by the touch listener and read by
     * the click listener to find the tapped square.
     */
    protected float touchX, touchY;

    /**
     * Index order is white short, white long, black short, black long, the same order
     * PositionSetupController.parseCastlingRights fills, so setCastlingRights can copy its array
     * index by index.
     */
    private CheckBox[] castleBoxes = new CheckBox[4];
    private EditText moveNumberEdit;
    public CheckBox whiteCastleShortBox, whiteCastleLongBox,
            blackCastleShortBox, blackCastleLongBox;
    private RadioGroup sideToMoveGroup;
    private View rootView;

    /**
     * Tray view whose String tag is the numeric piece code placed on the next board tap; it starts
     * as the tag "11" view in the white tray.
     */
    public View selectedPieceView;
    private BaseBoardView boardView;

    private PositionSetupController mcontroller;
    private PositionSetupCallback mlistener;

    /**
     * When validation fails, one message is picked by MainUtil.randomInRange(0, 2) and shown as a
     * toast.
     */
    private static final int[] invalidPositionMessages = {R.string.invalid_position_msg_1,
            R.string.invalid_position_msg_2, R.string.invalid_position_msg_3,
            R.string.invalid_position_msg_4};

    /**
     * The host activity must implement this, because onAttach casts it; onFenSubmitted receives
     * the encoded position and onClose is called when the discard dialog reports onIndexChanged.
     */
    public interface PositionSetupCallback {
        void onFenSubmitted(String fen);

        void onClose();
    }

    /**
     * Load image pref setting
     */
    private void loadImageSetting() {
        showPieceImages = MainUtil.isCsepieEnabled(getContext());
    }

    /**
     * Sets spoken descriptions and the first font of AppConstants.FONT_NAMES on both radio
     * buttons; with images enabled the text is dropped and a pawn drawable is shown to the right.
     */
    private void initSideToMove(View view) {
        sideToMoveGroup = (RadioGroup) view
                .findViewById(R.id.radioGroupSideToMove);
        RadioButton wbtn = (RadioButton) view.findViewById(R.id.radio_white);
        RadioButton bbtn = (RadioButton) view.findViewById(R.id.radio_black);

        wbtn.setContentDescription(getString(R.string.acc_white_piece,
                getString(R.string.acc_side_to_move)));
        bbtn.setContentDescription(getString(R.string.acc_black_piece,
                getString(R.string.acc_side_to_move)));

        Typeface typeface = TypefaceCache.loadTypeface(getContext(),
                AppConstants.FONT_NAMES[0]);
        wbtn.setTypeface(typeface);
        bbtn.setTypeface(typeface);

        if (showPieceImages) {
            wbtn.setText(null);
            bbtn.setText(null);
            wbtn.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.wpawn), null);
            bbtn.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.bpawn), null);
        }
    }

    /**
     * Packs the boxes into bits 8 = white short, 4 = white long, 2 = black short, 1 = black long,
     * mirroring parseCastlingRights; e.g. with white short and black long checked, bits 8 and 1
     * are combined through MainUtil.orBits.
     */
    private byte getCastlingRights() {
        byte crights = 0;
        crights = whiteCastleShortBox.isChecked() ? MainUtil.orBits(
                (byte) 8, crights) : crights;
        crights = whiteCastleLongBox.isChecked() ? MainUtil.orBits(
                (byte) 4, crights) : crights;
        crights = blackCastleShortBox.isChecked() ? MainUtil.orBits(
                (byte) 2, crights) : crights;
        crights = blackCastleLongBox.isChecked() ? MainUtil.orBits(
                (byte) 1, crights) : crights;
        return crights;
    }

    /**
     * Carries no data; validatePosition throws it and submitPosition catches it to show a toast.
     */
    private static class InvalidPositionException extends Exception {
    }

    /**
     * Method for capture board as bitmap
     */
    public static Bitmap viewToBitmap(View view) {
        // Uses the view's current width and height, so the view must already be laid out; a zero
        // size makes Bitmap.createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Re-applies the view's own bounds so draw renders it at its current layout before it is
        // painted onto the canvas.
        view.layout(view.getLeft(), view.getTop(), view.getRight(),
                view.getBottom());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The keys written here are read back under the same names in onCreate.
     */
    public static PositionSetupFragment newInstance(String fen, int color, boolean flipped, int fnt) {
        Bundle args = new Bundle();
        // A null or empty FEN is left out, so onCreate reads null and onActivityCreated falls back to the start
        // position.
        if (!TextUtils.isEmpty(fen)) {
            args.putString("KEY_FEN", fen);
        }
        args.putInt("extra_board_color", color);
        args.putBoolean("flipped", flipped);
        args.putInt("fnt", fnt);
        PositionSetupFragment fragment = new PositionSetupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the FEN from the board view's squares, the castling bits, "White" or "Black" from the
     * radio group and the move number; an empty move field counts as move 1.
     */
    private void submitPosition() {
        try {
            validatePosition(boardView.board);
            byte castlingRights = getCastlingRights();
            String side = sideToMoveGroup.getCheckedRadioButtonId() == R.id.radio_white ? "White"
                    : "Black";
            String mobj = moveNumberEdit.getText().toString();
            int movenumber = Integer.parseInt(TextUtils.isEmpty(mobj) ? "1"
                    : mobj);
            String fen = BoardUtil.encodeBoard(side, boardView.board, movenumber, castlingRights, flipped);
            Log.d(logTag, "fen " + fen);
            mlistener.onFenSubmitted(fen);
        } catch (InvalidPositionException e) {
            int i = MainUtil.randomInRange(0, 2);
            Toast.makeText(getContext(), invalidPositionMessages[i], Toast.LENGTH_LONG).show();
        }
    }

    private void setBoardClickListener() {
        boardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts the recorded tap into board indices, e.g. squareSize 90 and touchX 275
                // give floor(3.05) = column 3.
                int colIdx =
                        (int) Math.floor(touchX / boardView.squareSize);
                int rowId =
                        (int) Math.floor(touchY / boardView.squareSize);
                // only taps inside the 8x8 board place a piece
                if (colIdx < 8 && rowId < 8
                        && colIdx >= 0 && rowId >= 0) {
                    // The tag is the piece code as text; the controller ignores an empty tag and
                    // otherwise places, clears or cycles the piece on that square.
                    String pieceTag = (String) selectedPieceView.getTag();
                    mcontroller.placePiece(colIdx, rowId, pieceTag);
                }
            }
        });
    }

    /**
     * record xy position of a user touch action
     */
    private void setBoardTouchListener() {
        boardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Only the release point is kept; returning false lets the board view go on to
                // handle the touch, so its click listener fires after these fields are set.
                if (action == MotionEvent.ACTION_UP) {
                    touchX = event.getX();
                    touchY = event.getY();
                }
                return false;
            }
        });
    }

    private boolean isAccessibilityEnabled() {
        return MoveAnnouncer.supportsScreenReader(getContext());
    }

    /**
     * Scans only the direct children of parent, which is why initViews calls it on the tray
     * container and on each tray layout. Each PieceTextView tag must parse as an integer;
     * getPieceDrawable returns -1 for an unmapped code, so such a piece keeps its text.
     */
    private void initPieceTray(ViewGroup parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = parent.getChildAt(i);
            if (v instanceof PieceTextView) {
                PieceTextView tv = (PieceTextView) v;
                tv.setOnClickListener(this);
                Integer pieceval = Integer.parseInt(tv.getTag().toString());
                tv.setContentDescription(MoveAnnouncer.describePiece(getContext(),
                        pieceval));
                if (showPieceImages) {
                    int res = mcontroller.getPieceDrawable(pieceval);
                    if (res != -1) {
                        tv.setBackgroundResource(res);
                        tv.setText(null);
                    }
                }
            }
        }
    }

    /**
     * Binds the four castling boxes with spoken descriptions and fills castleBoxes in the order
     * setCastlingRights relies on.
     */
    private void initCastleBoxes(View view) {
        whiteCastleShortBox = (CheckBox) view.findViewById(R.id.whitecastleShort);
        whiteCastleShortBox.setContentDescription(getString(R.string.acc_white_piece,
                getString(R.string.acc_short_castle)));

        whiteCastleLongBox = (CheckBox) view.findViewById(R.id.whitecastleLong);
        whiteCastleLongBox.setContentDescription(getString(R.string.acc_white_piece,
                getString(R.string.acc_long_castle)));

        blackCastleShortBox = (CheckBox) view.findViewById(R.id.blackcastleShort);
        blackCastleShortBox.setContentDescription(getString(R.string.acc_black_piece,
                getString(R.string.acc_short_castle)));

        blackCastleLongBox = (CheckBox) view.findViewById(R.id.blackcastleLong);
        blackCastleLongBox.setContentDescription(getString(R.string.acc_black_piece,
                getString(R.string.acc_long_castle)));

        castleBoxes[0] = whiteCastleShortBox;
        castleBoxes[1] = whiteCastleLongBox;
        castleBoxes[2] = blackCastleShortBox;
        castleBoxes[3] = blackCastleLongBox;
    }

    private void initMoveNumberInput(View view) {
        Button plusBtn = (Button) view.findViewById(R.id.plusbtn);
        plusBtn.setOnClickListener(this);
        Button minusBtn = (Button) view.findViewById(R.id.minusbtn);
        minusBtn.setOnClickListener(this);

        moveNumberEdit = (EditText) view.findViewById(R.id.etMoveNum);
        // Keeps the controller's move number equal to the typed value, so the plus and minus
        // buttons step from what is shown; an empty field leaves the controller unchanged.
        moveNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (!TextUtils.isEmpty(s.toString())) {
                    int moveNum = Integer.parseInt(s.toString());
                    mcontroller.setMoveNumber(moveNum);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Wires the touch and click listeners, the accessibility delegate, the trays, the initial
     * selection, the form controls and the Done button.
     */
    private void initViews(View view) {
        boardView = view.findViewById(R.id.boardView);
        setBoardTouchListener();
        setBoardClickListener();

        // BoardAccessHelper reports cell events back to this fragment through the BoardListener
        // methods.
        boardView.hoverListener = new BoardAccessHelper(getContext(), boardView,
                this);
        ViewCompat.setAccessibilityDelegate(boardView, boardView.hoverListener);

        boardLayout = view.findViewById(R.id.boardLayout);
        FlexboxLayout whitePieceLayout = view.findViewById(R.id.whitePieceLayout);
        FlexboxLayout blackPieceLayout = view.findViewById(R.id.blackPieceLayout);

        initPieceTray((ViewGroup) whitePieceLayout.getParent());
        initPieceTray(whitePieceLayout);
        initPieceTray(blackPieceLayout);

        // Starts with the tag "11" piece selected and highlighted; onClick later restores its text
        // colour when another piece is chosen.
        selectedPieceView = whitePieceLayout.findViewWithTag(String
                .valueOf(11));
        Log.d(logTag, "selected piece " + selectedPieceView);
        ((TextView) selectedPieceView).setTextColor(getResources().getColor(
                R.color.piece_selection));

        initSideToMove(view);
        initMoveNumberInput(view);
        initCastleBoxes(view);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        Button btnDone = view.findViewById(R.id.btnPositionDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                submitPosition();
            }
        });
    }

    /**
     * Passes as soon as code 16 and code 26 each appear at least once on the board; no other rule
     * is checked.
     */
    private void validatePosition(byte[] boardState)
            throws InvalidPositionException {
        boolean wKingPresent = false, bKingPresent = false;
        for (byte b : boardState) {
            if (b == 16)
                wKingPresent = true;
            if (b == 26)
                bKingPresent = true;
        }
        if (!(wKingPresent && bKingPresent)) {
            throw new InvalidPositionException();
        }
    }

    /**
     * Captures the board view as a bitmap and reports through a toast whether
     * MainUtil.saveBitmapToGallery succeeded.
     */
    public void saveBoardImage() {
        Bitmap screenshot = viewToBitmap(boardView);
        boolean saved = MainUtil.saveBitmapToGallery(getContext(), screenshot, "AnalyzeThis");
        if (saved) {
            Toast.makeText(getContext(), R.string.saved_image_to_gallery, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), R.string.msg_error_saving_image, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Asks for confirmation before discarding changes on back press
     *
     * @return true if there are no changes and the back press can proceed
     */
    public boolean handleBackPress() {
        // hasChanges becomes true after any edit made through the controller, including new, clear
        // and invert.
        Log.d(logTag, "on back press, has changes " + mcontroller.hasChanges());
        if (mcontroller.hasChanges()) {
            // This fragment is passed in as the dialog's listener; its onIndexSelected submits the
            // position and its onIndexChanged closes the screen.
            ConfirmDialogFragment dlg = ConfirmDialogFragment
                    .newInstance(
                            this,
                            -1,
                            getString(R.string.position_setup_discard),
                            R.string.apply,
                            R.string.discard,
                            1
                    );
            dlg.show(getChildFragmentManager(), "dlgdis");
        } else {
            return true;
        }
        return false;
    }

    /* View Callbacks */
    @Override
    public void setSideToMove(int moveNum) {
        // Receives a move number, not a side: it writes the value into the move field, and the
        // field's text watcher passes it back to the controller.
        Log.d(logTag, "moveNum " + moveNum);
        moveNumberEdit.setText(String.valueOf(moveNum));
    }

    @Override
    public void onReset() {
        // Called by loadFen before setSideToMove and setFlipped, so these defaults of white to
        // move and move 1 are overwritten by the loaded position's values.
        sideToMoveGroup.check(R.id.radio_white);
        moveNumberEdit.setText("1");
    }

    /**
     * Shows a long toast at the top centre using the custom toast layout, with res as its
     * background.
     */
    public static void showCustomToast(String msg, Activity activity, int res) {
        Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tview = inflater.inflate(R.layout.position_setup_custom_toast, null);
        TextView text = (TextView) tview.findViewById(R.id.ps_text_msg);
        text.setText(msg);
        toast.setView(tview);
        tview.setBackgroundResource(res);
        toast.show();
    }

    @Override
    public void onIndexChanged(int index) {
        mlistener.onClose();
    }

    @Override
    public void onIndexSelected(int index) {
        submitPosition();
    }

    /**
     * These BoardAccessHelper cell callbacks do nothing here.
     */
    @Override
    public void onCellLongClick(int colIdx, boolean withAction) {
    }

    @Override
    public void onCellClick(int colIdx, boolean withControl) {
    }

    @Override
    public void onCellAnnounced(int colIdx, boolean sayRow) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or empty result shows the error toast for any request code; only a granted
        // request with code 1 saves the image.
        if (grantResults.length <= 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getContext(), R.string.permission_err_read_write_storage,
                    Toast.LENGTH_LONG).show();
        } else if (requestCode == 1) {
            saveBoardImage();
        }
    }

    @Override
    public void setBoardSquares(byte[] b) {
        boardView.setBoard(b);
    }

    @Override
    public void setFlipped(boolean ft) {
        // The controller passes pos.getToPlay() == 0, so black is checked only when that
        // comparison is false; otherwise white stays checked from onReset.
        if (!ft) {
            sideToMoveGroup.check(R.id.radio_black);
        }
    }

    @Override
    public void setCastlingRights(boolean[] rights) {
        // rights has four entries from parseCastlingRights, matching the four castleBoxes.
        for (int i = 0; i < rights.length; i++) {
            castleBoxes[i].setChecked(rights[i]);
        }
    }

    @Override
    public void onSquareChanged(int sqrX, int sqrY) {
        // Points the board cursor at the edited square and then hides it.
        boardView.setCursor(sqrX, sqrY);
        boardView.hideCursor();
    }

    /* Fragment Callbacks */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // startFen becomes null when the arguments lack KEY_FEN; onActivityCreated then restores
        // the start position. The toast names the side shown at the top, using the accessibility
        // wording when a screen reader is active.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            startFen = args.getString("KEY_FEN");

            boardColor = args.getInt("extra_board_color");
            flipped = args.getBoolean("flipped");
            fontStyle = args.getInt("fnt");
            if (flipped) {
                int res = isAccessibilityEnabled() ? R.string.acc_position_setup_white_up
                        : R.string.position_setup_white_up;
                showCustomToast(
                        getString(res),
                        getActivity(),
                        R.drawable.curved_bg_white);
            } else {
                int res = isAccessibilityEnabled() ? R.string.acc_position_setup_black_up
                        : R.string.position_setup_black_up;
                showCustomToast(
                        getString(res),
                        getActivity(),
                        R.drawable.curved_bg_black
                );
            }

        }
        setHasOptionsMenu(true);
        loadImageSetting();
        // Created before the views exist; it calls back into them only once onActivityCreated calls loadFen.
        mcontroller = new PositionSetupController(this, getContext());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement PositionSetupCallback.
        mlistener = (PositionSetupCallback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so boardView, the radio group and the castling boxes exist when
        // loadFen calls back into them.
        super.onActivityCreated(savedInstanceState);
        boardView.setFlipped(flipped);
        boardView.setDrawCoordinates(true);
        boardView.setColor(boardColor);
        boardView.setFont(fontStyle);
        if (startFen == null) {
            startFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
        }
        mcontroller.loadFen(startFen, flipped);
        Log.d(logTag, "mcoloridx " + boardColor + " flipped " + flipped
                + " fen " + startFen);
        // The border colour comes from the board view as a colour string, so it follows the board
        // colour set just above.
        boardLayout.setBackgroundColor(Color.parseColor(boardView.getBorderColor()));
        // The toolbar becomes the action bar only when hosted by PositionSetupActivity; under
        // other hosts it is left unattached.
        if (getActivity() instanceof PositionSetupActivity) {
            AppCompatActivity act = (PositionSetupActivity) getActivity();
            act.setSupportActionBar(toolbar);
            act.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the host's items so only this screen's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_position_setup, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_new_board) {
            mcontroller.newBoard(flipped);
        } else if (id == R.id.menu_clear_board) {
            mcontroller.clearBoard(flipped);
        } else if (id == R.id.menu_invert_pieces) {
            // Inverting swaps the pieces in the controller's stored board and redraws them; the
            // board colour is applied again first.
            boardView.setColor(boardColor);
            mcontroller.invertPieces(flipped);
        } else if (id == R.id.menu_invert_coordinates) {
            // Toggling flipped changes the board's drawn orientation and the orientation later
            // passed to encodeBoard; restoreBoard then redraws the stored squares and marks the
            // board as changed.
            this.flipped = !flipped;
            boardView.setFlipped(flipped);
            mcontroller.restoreBoard();
            boardView.setColor(boardColor);
        } else if (id == R.id.menu_save) {
            if (PermissionUtil.hasStoragePermission(getContext())) {
                saveBoardImage();
            } else {
                // Request code 1 is the one onRequestPermissionsResult checks before saving.
                PermissionUtil.requestStoragePermission((AppCompatActivity) getActivity(), 1);
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                   Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_position_setup,
                container, false);
        // Views and listeners must exist before onActivityCreated configures the board.
        initViews(rootView);
        return rootView;
    }

    /* Listeners */

    @Override
    public void onClick(View v) {
        // Handles tray selection and the move-number buttons.
        Log.d(logTag, "clicked view " + v);
        if (v instanceof PieceTextView) {
            if (selectedPieceView != null) {
                Integer val = Integer.parseInt((String) selectedPieceView.getTag());
                TextView tv = (TextView) selectedPieceView;
                // Codes up to 16 are white pieces, so their text goes back to white and all others
                // to black.
                if (val <= 16) {
                    tv.setTextColor(Color.WHITE);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                if (showPieceImages) {
                    tv.setAlpha(1.0f);
                }
            }
            TextView tv = (PieceTextView) v;
            if (showPieceImages) {
                tv.setAlpha(0.3f);
            }
            Integer pieceVal = Integer
                    .parseInt(tv.getTag().toString());
            tv.setTextColor(getResources().getColor(R.color.piece_selection));
            selectedPieceView = v;
            if (isAccessibilityEnabled()) {
                MoveAnnouncer
                        .announce(
                                getContext(),
                                getString(R.string.acc_piece_selected,
                                        MoveAnnouncer.describePiece(getContext(),
                                                pieceVal))
                        );
            }
            // Resets the controller's tap counter so cycling on the next square starts fresh.
            mcontroller.selectPieceFromTray(pieceVal);
        } else if (v.getId() == R.id.plusbtn) {
            // The controller wraps values outside 1 to 200 back to 1, e.g. minus at move 1 gives
            // 0, then 1.
            mcontroller.incrementMoveNumber();
        } else if (v.getId() == R.id.minusbtn) {
            mcontroller.decrementMoveNumber();
        }
    }
}
