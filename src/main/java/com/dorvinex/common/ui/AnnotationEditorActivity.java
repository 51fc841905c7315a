/*
 * Lets the user edit the comments and annotation symbols of the current node of the shared
 * PgnNotation.currentGame. onCreate fills the fields and spinners through updateViews, and every
 * change (a spinner choice via applySymbol, applyChanges, the remove-annotations menu, a back
 * press) writes straight into that same Game and then rebuilds the notation text with
 * PgnNotation.buildCurrentNotation. Symbols are matched by the text before the first '(' in the
 * entries of two string arrays, one for move symbols and one for positional symbols. On back press
 * the comments are saved and the last_node value received at start is handed back unchanged as the
 * result.
 */
package com.dorvinex.common.ui;

import app.core.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.board.GameListener;
import app.board.PgnNotation;
import app.core.MainUtil;
import chess.game.Game;
import chess.move.Move;
import chess.nag.Nag;

import java.util.Collections;

/**
 * Edits the pre-move and post-move comments and the annotation symbols of the current move.
 */
public class AnnotationEditorActivity extends CommonActivity implements GameListener, AdapterView.OnItemSelectedListener
{
    private TextView notationView;
    private Spinner symbolSpinner, positionSpinner;

    // the first selection event of each spinner is skipped
    private int symbolSelectCount,

    positionSelectCount;

    private EditText postMoveComment, preMoveComment;

    /**
     * Read from the last_node extra in onCreate (-1 when absent) and only returned in the result
     * intent.
     */
    private int lastNode;

    private boolean hasText(String val) {
        return ! MainUtil.isEmpty(val);
    }

    /**
     * Returns the index of the first entry whose text before its first '(' (trimmed) equals value,
     * else -1. Example: entries {"! (good)", "? (bad)"} with value "?" gives 1. Every entry must
     * contain '(' because its index feeds substring. With no match the loop leaves i equal to the
     * array length, which is turned into -1 below.
     */
    public static int findSymbolIndex(String value, Context context, int arrayId) {
        int i = -1;
        String[] symbolsres;
        symbolsres = context.getResources().getStringArray(arrayId);

        for (i = 0; i < symbolsres.length; i++) {
            String s = symbolsres[i];
            int firstidx = s.indexOf('(');
            String sym = symbolsres[i].substring(0, firstidx).trim();
            if (sym.equals(value))
            {
                break;
            }
        }

        if ( i >= symbolsres.length)
            i = -1;

        return i;
    }

    /**
     * Copies the current node's comments into the edit fields, sets hints naming the last move,
     * decides whether the pre-move field shows, and selects the spinner entries matching the
     * node's NAGs.
     */
    public void updateViews() {
        Game currgame = PgnNotation.currentGame;

        Move lastmove = currgame.getLastMove();

        String postcomment = currgame.getPostMoveComment();

        if ( postcomment != null) {
            postMoveComment.setText(postcomment);
            // Puts the cursor after the existing text so typing appends to it.
            postMoveComment.setSelection(postcomment.length());
        }
        else
        {
            postMoveComment.setText("");
        }

        String premovecomment = currgame.getPreMoveComment();
        int currnode = currgame.getCurNode();
        Log.d("AnnotationEditor", "lastMove " + lastmove + " postmovecomment " + postcomment
                + " premove " + premovecomment + " comm " + currgame.getComment());
        Log.d("AnnotationEditor", "currnode " + currnode);

        preMoveComment.setText(premovecomment);

        if(lastmove != null) {
            postMoveComment.setHint(getString(R.string.post_move_comment) + " " + lastmove);
            preMoveComment.setHint(getString(R.string.pre_move_comment) + " " + lastmove);
        }

        // binarySearch needs PgnNotation.moveNodeIds sorted ascending; any negative result means
        // the current node is not in that list.
        int linestartidx = Collections.binarySearch(PgnNotation.moveNodeIds, currnode);
        Log.d("AnnotationEditor", " plynum " + (lastmove != null ? lastmove.getCode() : null) + " linestartidx " + linestartidx);

        // the pre-move comment is hidden when the node does not start a line and has no pre-move text
        if ( linestartidx < 0 && ! hasText(premovecomment))
        {
            preMoveComment.setVisibility(View.GONE);
        }
        else
            preMoveComment.setVisibility(View.VISIBLE);

        // reset the selections before showing the annotations of this move
        symbolSpinner.setSelection(0);
        positionSpinner.setSelection(0);

        char[] nags = currgame.getAnnotations();
        boolean moveHasAnnotations = ( null != nags && nags.length > 0);
        if ( moveHasAnnotations)
        {
            // Each NAG is looked up in both arrays, so one symbol can move either spinner; when
            // several NAGs match the same array, the last one found stays selected.
            for ( int i = 0; i < nags.length; i++ )
            {
                String nagstr = Nag.toSymbol(nags[i]);

                int symindex = findSymbolIndex(nagstr, this, R.array.annotation_symbols);
                if ( symindex != -1)
                    symbolSpinner.setSelection(symindex);

                int posindex = findSymbolIndex(nagstr, this, R.array.annotation_symbols_position);
                if ( posindex != -1)
                    positionSpinner.setSelection(posindex);
            }
        }

    }

    @Override
    public void onBackPressed()
    {
        // Comments are written into currentGame before finishing, so the caller sees the edits
        // when it resumes.
        saveComments();

        //finish activity with the last node as result
        Intent resultIntent = new Intent();
        resultIntent.putExtra("last_node", lastNode);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate ( Bundle bundle)
    {
        super.onCreate(bundle);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        setContentView(R.layout.annotation_editor);

        Intent intent = getIntent();
        lastNode = intent.getIntExtra("last_node", -1);

        notationView  = (TextView) findViewById(R.id.tvNotation);

        PgnNotation.buildCurrentNotation(this, false);
        notationView.setText(PgnNotation.getCurrentSpannable());
        notationView.setText(PgnNotation.notationBuilder);
        notationView.setFocusable(false);
        notationView.setMovementMethod(LinkMovementMethod.getInstance());

        symbolSpinner = (Spinner)findViewById(R.id.spinner_symbols);
        symbolSpinner.setOnItemSelectedListener(this);
        positionSpinner = (Spinner)findViewById(R.id.spinner_symbols_position);
        positionSpinner.setOnItemSelectedListener(this);


        postMoveComment = (EditText) findViewById(R.id.editPostMoveComment);


        preMoveComment = (EditText) findViewById(R.id.editPreMoveComment);


        // With no current game there is nothing to edit, so the activity finishes at once and
        // shows an error toast.
        if ( null != PgnNotation.currentGame )
        {
            Log.d("AnnotationEditor", "premove comment " + PgnNotation.currentGame.getPreMoveComment());
            updateViews();

        }
        else
        {
            finish();
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu )
    {
        getMenuInflater().inflate ( R.menu.menu_annotation_editor, menu);
        return true;
    }

    /**
     * GameListener callback: refreshes the notation text and then the fields from whichever node
     * is now current.
     */
    @Override
    public void onFinished(boolean startmove)
    {
        Log.d("AnnotationEditor", "AnnotationEditor onPostNotationClicked");
        //load the notation into notation view
        notationView.setText(PgnNotation.getCurrentSpannable());

        updateViews();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Any spinner other than spinner_symbols is treated as the positional one. Example: the
        // first callback for a spinner raises its count to 1 and does nothing; the second raises
        // it to 2 and applies the chosen symbol.
        int parentid = parent.getId();
        if ( parentid ==  R.id.spinner_symbols )
        {
            Log.d("AnnotationEditor", "regular annotation symbols");
            symbolSelectCount++;
            if ( symbolSelectCount > 1)
                applySymbol(parent,view,position,id, R.array.annotation_symbols);
        }
        else
        {
            Log.d("AnnotationEditor", "positional symbols");
            positionSelectCount++;

            if ( positionSelectCount > 1 )
                applySymbol(parent,view,position,id, R.array.annotation_symbols_position);
        }
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item )
    {
        int id = item.getItemId();
        if ( id == R.id.menu_remove_annotations )
        {
            // Fields and spinners are cleared first, then currentGame is replaced by the copy
            // returned from stripAnnotations; the log exports the game held before the swap.
            clearViews();

            Game existing = PgnNotation.currentGame;
            PgnNotation.currentGame = PgnNotation.stripAnnotations(this, existing);

            Log.d("AnnotationEditor", "game after removing annotations " + PgnNotation.exportPgn(existing));

            PgnNotation.buildCurrentNotation(this, false);
            notationView.setText(PgnNotation.getCurrentSpannable());
        }
        // Every item, including the one handled above, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0)
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("AnnotationEditor", "onPreNotationClicked");
    }

    @Override
    public void onProgress(int totalviewedsofar)
    {
    }

    /**
     * Click handler: the clicked view's window token is used to hide the keyboard before the
     * comments are saved and the notation redrawn.
     */
    public void applyChanges(View view)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        saveComments();
        PgnNotation.buildCurrentNotation(this, false);
        notationView.setText(PgnNotation.getCurrentSpannable());
    }

    /**
     * Writes both fields into the current node. Empty post-move text clears the comment through
     * clearPostMoveComment, whereas empty pre-move text is passed to setPreMoveComment as empty
     * text. The whole move tree is then printed to standard output.
     */
    public void saveComments()
    {
        Editable comment = postMoveComment.getText();
        Game game = PgnNotation.currentGame;
        if ( ! TextUtils.isEmpty(comment))
        {
            Log.d("AnnotationEditor", "adding postmove comment " + comment
                    + " at node " + PgnNotation.currentGame.getCurNode());
            game.setPostMoveComment(comment.toString());
        }
        else
        {
            Log.d("AnnotationEditor", "removing post comment");
            game.clearPostMoveComment();
        }

        Editable precomment = preMoveComment.getText();
        if ( ! TextUtils.isEmpty(precomment))
        {
            Log.d("AnnotationEditor", "adding preMoveComment comment " + precomment
                    + " at node " + game.getCurNode());
            game.setPreMoveComment(precomment.toString());
        }
        else
        {
            Log.d("AnnotationEditor", "removing pre comment");
            game.setPreMoveComment("");
        }

        game.getTree().getRootNode().print(System.out);
    }
    /**
     * Resets only the views; the game itself is left unchanged here.
     */
    void clearViews()
    {
        postMoveComment.setText("");
        preMoveComment.setText("");

        positionSpinner.setSelection(0);
        symbolSpinner.setSelection(0);
    }

    /**
     * Takes the symbol before '(' in the chosen entry, removes every NAG of the node whose symbol
     * is found in the same array, then adds the new one, so a node keeps at most one symbol from
     * each array. Example: a node holding one move symbol and one positional symbol, with a new
     * move symbol picked, loses the old move symbol, keeps the positional one and gains the new
     * one. An entry without '(' gives an empty symbol, which only removes.
     */
    public void applySymbol(AdapterView<?> parentid, View view, int position, long id, int listresid)
    {
        Game game = PgnNotation.currentGame;
        String item = (String) parentid.getItemAtPosition(position);
        Log.d("AnnotationEditor", "parent " + parentid + " view " + view
                + " selected pos " + position + " id " + id + " item " + item);
        int index = item.indexOf('(');
        String sym = index > -1 ? item.substring(0, index).trim() : "";

        //remove existing symbols that are in the same list
        char[] nags = game.getAnnotations();
        if ( null != nags )
        {
            for ( int i = 0; i < nags.length; i++ )
            {
                String symprev = Nag.toSymbol(nags[i]);

                Log.d("AnnotationEditor", "existing nag " + symprev);
                int previdx = findSymbolIndex(symprev, this, listresid);
                if ( previdx != -1 )
                {
                    Log.d("AnnotationEditor", "removing existing nag " + symprev);
                    PgnNotation.currentGame.removeAnnotation(nags[i]);
                }
            }
        }

        if ( ! TextUtils.isEmpty(sym))
        {
            // The symbol text is turned back into a NAG code before being added to the current
            // node.
            char val = Nag.fromSymbol(sym);
            Log.d("AnnotationEditor", "symbol is " + sym + " length " + sym.length() + " short val " + val);
            game.addAnnotation(val);
        }
        // Rebuilt so the new symbol appears in the notation view at once.
        PgnNotation.buildCurrentNotation(this, false);
        notationView.setText(PgnNotation.getCurrentSpannable());
    }
}
