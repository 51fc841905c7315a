/*
 * Binds game summaries to a fast-scroll RecyclerView and filters them by search text and,
 * optionally, by a position hash. With no active filter, rows come from PgnController.games and
 * the count comes from pgnController.totalGames. With a search term or filterPlayerId set, both
 * come from PgnController.scannedGames, which publishResults refills. refreshList starts
 * GameSearchFilter; Android's Filter runs performFiltering off the UI thread and publishResults on
 * it. The position search replays each game from the file and caches the indexes of matching games
 * in the static GameSnapshot array, keyed by the activity's search key. The two StringBuilders are
 * shared by every bind and are emptied after each use.
 */
package com.dorvinex.common.ui;

import app.core.R;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.board.GameSnapshot;
import app.board.PgnController;
import app.core.MainUtil;

import chess.annotation.PgnReader;
import chess.annotation.PgnParseException;
import chess.game.Game;

import com.dorvinex.common.pgn.PgnGame;
import com.dorvinex.common.util.FileUtil;
import com.dorvinex.common.util.MoveAnnouncer;
import com.dorvinex.common.util.PgnTextUtil;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GamesBrowserAdapter extends RecyclerView.Adapter<GamesBrowserAdapter.GameViewHolder> implements Filterable, FastScrollRecyclerView.SectionedAdapter
{
	private static final String LOG_TAG = GamesBrowserAdapter.class.getSimpleName();
	/**
	 * Reused for every row and emptied after each setText, so a bind must never leave text in it.
	 */
	private final StringBuilder descriptionBuilder = new StringBuilder();
	private final GamesBrowserActivity activity;
	/**
	 * Index of the game whose title is drawn in the highlight color.
	 */
	public int selectedIndex;
	/**
	 * -1 turns the position search off. Any other value is compared with the hash key of each
	 * position in the replayed games.
	 */
	public long filterPlayerId;
	private final LayoutInflater inflater;
	/**
	 * The inverse of MainUtil.isPortrait. Together with showRatingsAlt it decides whether Elo
	 * ratings are shown.
	 */
	private final boolean isFreeApp;
	private final boolean isDarkTheme;
	boolean showRatings = false, showRatingsAlt = false;
	/**
	 * An empty value plus filterPlayerId -1 means no filter is active, so rows come from the full
	 * list.
	 */
	public CharSequence searchTerm = "";
	public boolean searching;
	/**
	 * Builds the accessibility text in parallel with the visible text. It is emptied at the end of
	 * every bind.
	 */
	StringBuilder contentDescriptionBuilder = new StringBuilder();
	private int selectorResId;
	private GameSearchFilter searchFilter;
	
	static class GameViewHolder extends RecyclerView.ViewHolder
	{
		TextView titleView = null;
		TextView detailsView = null;
		TextView headerView = null;
		
		public GameViewHolder(View itemView)
		{
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.tvGameInfo);
			detailsView = (TextView) itemView.findViewById(R.id.tvGameInfo2);
			headerView = (TextView) itemView.findViewById(R.id.tvDummyGameHeader);
		}
	}
	
	/**
	 * The constraint is split into words that must all match, and the position search is applied
	 * while scanning for the first word.
	 */
	private static class GameSearchFilter extends Filter
	{
		private GamesBrowserAdapter adapter;
		
		public GameSearchFilter(GamesBrowserAdapter adapter)
		{
			this.adapter = adapter;
		}
		
		/**
		 * Filters the list with the token at the given index and then,
		 * while games remain, with the following tokens.
		 * With a player filter, only that player's games are kept and
		 * their positions are cached.
		 *
		 * @param currList - the list to be filtered
		 * @param tokens   - an array of words
		 * @param current  - index of the word being used to filter
		 * @return - a list of PgnGame instances that match
		 * all the tokens processed up to now
		 */
		private List<PgnGame> filterGames(List<PgnGame> currList, String[] tokens, int current)
		{
			List<PgnGame> results = new ArrayList<>();
			String token = tokens[current];
			
			System.currentTimeMillis();
			// Key for the sort-order cache. -1 disables both reading and writing the cache.
			long thisPlayerId = adapter.activity.computeSearchKey();
			long filterPlayerId = adapter.filterPlayerId;
			
			PgnReader reader = null;
			List<Integer> sortOrder = null;
			// The file is replayed only when filterPlayerId is neither -1 nor this constant.
			if ((filterPlayerId != -1) && (filterPlayerId != 6186144174769381545L))
			{
				try
				{
					// If the file is missing, reader stays null and loadPgnGame returns null for
					// every game, so each text match is kept without a position check.
					reader = GamesBrowserActivity.pgnController.openReader(GamesBrowserActivity.pgnController.filePath);
				} catch (FileNotFoundException e)
				{
					// the games are then searched without reading them
				}
				
				if (thisPlayerId != -1)
				{
					sortOrder = loadCachedGameIds(thisPlayerId);
				}
				// Cached path: only the cached list indexes are tested. They must still be valid
				// positions in currList.
				if (sortOrder != null)
				{
					// the cached positions of this player's games
					for (int x = 0; x < sortOrder.size(); x++)
					{
						int gameIndex = sortOrder.get(x);
						PgnGame pgnGame = currList.get(gameIndex);
						if (matchesGame(token, pgnGame))
						{
							results.add(pgnGame);
						}
					}
					if (reader != null)
					{
						reader.close();
					}
					// The remaining words are applied here too. When no words remain,
					// filterByTokens keeps every game.
					return filterByTokens(results, tokens, current + 1);
				}
			}
			
			// no sort order exists (yet) for this player, it is
			// created as we work through the games
			sortOrder = new ArrayList<>();
			// The reader is read once per list item so the parsed game lines up with index x. This
			// needs the file order to match the list order.
			for (int x = 0; x < currList.size(); x++)
			{
				// the reader advances one game per item, matching or not
				Game game = adapter.loadPgnGame(reader);
				PgnGame pgnGame = currList.get(x);
				if (matchesGame(token, pgnGame))
				{
					// Kept without replay when there is no position search, the game could not be
					// parsed, or the constant id is set.
					if ((adapter.filterPlayerId == -1) || (game == null) || (adapter.filterPlayerId == 6186144174769381545L))
					{
						results.add(pgnGame);
					} else
					{
						// Moves are replayed from the start until a position's hash equals
						// filterPlayerId, the moves run out, or the activity is finishing.
						game.gotoStart();
						while (true)
						{
							if (game.getPosition().hashKey() == adapter.filterPlayerId)
							{
								// game is identified, no need to look further
								results.add(pgnGame);
								// Partial results are pushed to the UI as each match is found, so
								// the list grows while the search runs.
								publishOnUiThread(results, token);
								sortOrder.add(x);
								break;
							}
							
							if ((!game.goForward()) || (adapter.activity.isFinishing()))
							{
								break;
							}
						}
						int gamepos = game.getPly() % 100;
					}
				}
			}
			
			// cache the results of processing this player's games
			// in case this player turns up later
			cacheResults(thisPlayerId, sortOrder);
			if (reader != null)
			{
				reader.close();
			}
			
			// filter by the remaining tokens
			if (current + 1 < tokens.length)
			{
				if (results.size() > 0)
				{
					results = filterByTokens(results, tokens, current + 1);
				}
			}
			return results;
		}
		
		/**
		 * Keeps the games that match every token from the given index on.
		 */
		private static List<PgnGame> filterByTokens(List<PgnGame> games, String[] tokens, int from)
		{
			// A game is kept only if every word from index from onward matches one of its fields.
			List<PgnGame> kept = new ArrayList<>();
			for (PgnGame pgnGame : games)
			{
				boolean all = true;
				for (int t = from; (t < tokens.length) && all; t++)
				{
					all = matchesGame(tokens[t], pgnGame);
				}
				if (all)
				{
					kept.add(pgnGame);
				}
			}
			return kept;
		}
		
		/**
		 * Returns the first null slot; otherwise the slot with the smallest updatedAt, with 0
		 * meaning no time seen yet. For example, times [500, 200, 300] give 1. An empty array
		 * gives -1.
		 */
		private int indexOfOldestCache(GameSnapshot[] origSorts)
		{
			int oldest = origSorts.length - 1;
			long oldestCacheTime = 0L;
			for (int x = 0; x < origSorts.length; x++)
			{
				GameSnapshot ss = origSorts[x];
				if (ss == null)
				{
					oldest = x;
					break;
				}
				if ((ss.updatedAt < oldestCacheTime) || (oldestCacheTime == 0L))
				{
					oldest = x;
					oldestCacheTime = ss.updatedAt;
				}
			}
			return oldest;
		}
		
		/**
		 * Callers pass only keys other than -1. With no in-memory array and a key of -1, origSorts
		 * would stay null at the loop.
		 */
		private List<Integer> loadCachedGameIds(long thisPlayerId)
		{
			GameSnapshot[] origSorts = PgnController.getSortOrdersRaw();
			if (origSorts == null)
			{
				// no cache available in memory, load it or create it now
				if (thisPlayerId != -1)
				{
					String thisPlayerIdString = String.valueOf(thisPlayerId);
					// Looks for a cache file named after the key in the search cache directory. If
					// there is none, PgnController.getSortOrders supplies the array, which is then
					// stored in memory.
					origSorts = (GameSnapshot[]) FileUtil.loadObject(adapter.activity.getSearchCacheDir() + File.separator + thisPlayerIdString);
					if (origSorts == null)
					{
						origSorts = PgnController.getSortOrders();
					}
					
					PgnController.setSortOrders(origSorts);
				}
			} else
			{
				origSorts = PgnController.getSortOrders();
			}
			// if one of the sort orders matches this player's id
			// return that
			for (int x = 0; x < origSorts.length; x++)
			{
				GameSnapshot ss = origSorts[x];
				// Returns the game indexes of the first entry whose createdAt equals the key, or
				// null when no entry matches.
				if ((ss != null) && (ss.createdAt == thisPlayerId))
				{
					return ss.moveList;
				}
			}
			
			// this player's cache does not exist in memory
			Log.d(LOG_TAG, "no games in search cache");
			return null;
		}
		
		/**
		 * Puts the sort order for this player into the
		 * statics.
		 *
		 * @param playerId  key of the cache entry
		 * @param sortOrder positions of the player's games
		 */
		public void cacheResults(long playerId, List<Integer> sortOrder)
		{
			// An empty order is not cached, so a search with no matches is done again next time.
			if (sortOrder.size() == 0)
			{
				return;
			}
			
			// Cached only with no search text, because sortOrder holds just the games that also
			// matched the text, and a later search by position alone would miss the others.
			if ((adapter.filterPlayerId != -1)
					&& (playerId != -1)
					&& TextUtils.isEmpty(adapter.searchTerm)
				)
			{
				GameSnapshot ss = new GameSnapshot(playerId, sortOrder, System.currentTimeMillis());
				
				// put it in the list at the appropriate position
				GameSnapshot sss[] = PgnController.getSortOrdersRaw();
				// A freshly obtained array gets the entry in slot 0. Otherwise the entry replaces
				// the oldest or first empty slot.
				int oldest = 0;
				if (sss == null)
				{
					sss = PgnController.getSortOrders();
				} else
				{
					oldest = indexOfOldestCache(sss);
				}
				
				// Written into the in-memory array only; nothing is saved to file here.
				sss[oldest] = ss;
			}
		}
		
		public FilterResults toFilterResults(List<PgnGame> results)
		{
			FilterResults fr = new FilterResults();
			fr.values = results;
			fr.count = results.size();
			return fr;
		}
		
		public void publishOnUiThread(final List<PgnGame> results, final String token)
		{
			adapter.activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					FilterResults fr = toFilterResults(results);
					publishResults(token, fr);
				}
			});
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			// searching stays true until filtering ends.
			adapter.searching = true;
			adapter.searchTerm = constraint;
			
			List<PgnGame> list = PgnController.games;
			if ((list != null) && (list.size() > 0))
			{
				// apply the current tokenized search term to the current
				// list of games.
				System.currentTimeMillis();
				String cons = constraint.toString();
				// Lowercased and split on single spaces, and matchesText lowercases the fields, so
				// matching ignores case. For example, "b90  1-0" gives ["b90", "", "1-0"], and the
				// empty word matches any game that has a non-null field.
				cons = cons.toLowerCase().trim();
				String[] tokens = cons.split(" ");
				List<PgnGame> finalResults = filterGames(list, tokens, 0);
				FilterResults fr = toFilterResults(finalResults);
				adapter.searching = false;
				return fr;
			} else
			{
				adapter.searching = false;
				// A null result makes publishResults log and leave the list unchanged.
				return null;
			}
		}
		
		/**
		 * Copies results into the current-list
		 *
		 * @param constraint the search text
		 * @param results    the filtered games
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			Log.d(LOG_TAG, "publish results, constraint " + constraint + " currlist size " + PgnController.scannedGames.size() + " results " + results);
			if ((adapter == null) || (adapter.activity == null) || (results == null) || (results.values == null) || (PgnController.scannedGames == null))
			{
				Log.d(LOG_TAG, "could not publish results, adapter " + adapter + " results " + results);
			} else
			{
				adapter.activity.progressBar.setVisibility(View.GONE);
				Log.d(LOG_TAG, "publish results, count " + results.count);
				List<PgnGame> filteredGames = (List<PgnGame>) results.values;
				// The shared static list is refilled in place, and getGames and getItemCount read
				// it while a filter is active.
				PgnController.scannedGames.clear();
				PgnController.scannedGames.addAll(filteredGames);
				if (!adapter.activity.isFinishing())
				{
					adapter.notifyDataSetChanged();
					if (results.count == 0)
					{
						// The toast says whether nothing matched the filter or there are no games
						// at all.
						if (adapter.hasActiveFilter())
						{
							Toast.makeText(adapter.activity, R.string.no_games_found_matching_filter, Toast.LENGTH_LONG).show();
						} else
						{
							Toast.makeText(adapter.activity, R.string.no_games_found, Toast.LENGTH_LONG).show();
						}
					}
					if (adapter.hasActiveFilter())
					{
						// The title shows the match count only while filtering; -1 is passed
						// otherwise.
						adapter.activity.updateTitle(GamesBrowserActivity.pgnController.filePath, results.count);
					} else
					{
						adapter.activity.updateTitle(GamesBrowserActivity.pgnController.filePath, -1);
					}
				}
			}
		}
	}
	
	public GamesBrowserAdapter(GamesBrowserActivity activity, int defaultThemeType, int selectedIndex, long playerId, boolean isDarkTheme)
	{
		this.activity = activity;
		this.selectedIndex = selectedIndex;
		this.filterPlayerId = playerId;
		inflater = activity.getLayoutInflater();
		showRatings = MainUtil.isSmallScreen(activity);
		showRatingsAlt = MainUtil.isTablet(activity);
		isFreeApp = !MainUtil.isPortrait(activity);
		this.isDarkTheme = isDarkTheme;
		
		// The row selector drawable depends on the package name prefix.
		if (activity.getPackageName().startsWith("com.example.analysis"))
		{
			selectorResId = R.drawable.list_selector_green;
		} else
		{
			selectorResId = R.drawable.list_selector_brown;
		}
		searchFilter = new GameSearchFilter(this);
	}
	
	private void appendRound(String gameRound)
	{
		if (!TextUtils.isEmpty(gameRound))
		{
			// Adds "(round) " to the visible text and the localized round label with the round to
			// the accessibility text. Nothing is added for an empty round.
			descriptionBuilder.append('(').append(gameRound).append(')').append(' ');
			contentDescriptionBuilder
					.append(activity.getString(R.string.acc_round))
					.append(' ')
					.append(gameRound)
				.append('.');
		}
	}

	/**
	 * Parses the next game from the reader. A parse or I/O error is logged and gives null, as does
	 * a null reader.
	 */
	private Game loadPgnGame(PgnReader reader)
	{
		Game game = null;
		if (reader != null)
		{
			try
			{
				game = reader.parseGame();
			} catch (PgnParseException e)
			{
				Log.d(LOG_TAG, "pgnsyntax error " + e.getMessage());
			} catch (IOException e)
			{
				Log.d(LOG_TAG, "ioexception " + e.getMessage());
			}
		}
		return game;
	}
	
	/**
	 * The first games are shown in every version,
	 * the others only in the paid apps.
	 *
	 * @return - true if it is okay to display this
	 * game's info, false otherwise.
	 */
	private boolean isGameVisible(int position)
	{
		return position < 7
				       || activity.getPackageName().equals("com.example.analysis.paid")
				       || activity.getPackageName().equals("com.example.booknboard.paid");
	}
	
	/**
	 * Only the text is lowercased, so i must already be lowercase; performFiltering makes it so.
	 */
	private static boolean matchesText(String text, String i)
	{
		return (text != null) && text.toLowerCase().contains(i);
	}
	
	/**
	 * Checks the black and white names, ECO code, result and date; other tags are not searched.
	 */
	private static boolean matchesGame(String i, PgnGame pgnGame)
	{
		return matchesText(pgnGame.black, i) || matchesText(pgnGame.white, i)
				       || matchesText(pgnGame.eco, i) || matchesText(pgnGame.result, i)
				       || matchesText(pgnGame.date, i);
	}
	
	List<PgnGame> getGames()
	{
		List<PgnGame> games;
		if (hasActiveFilter())
		{
			games = PgnController.scannedGames;
		} else
		{
			games = PgnController.games;
		}
		
		return games;
	}
	
	public boolean hasActiveFilter()
	{
		return !TextUtils.isEmpty(searchTerm) || (filterPlayerId != -1);
	}
	
	@Override
	public void onBindViewHolder(GameViewHolder holder, int position)
	{
		List<PgnGame> games = getGames();
		Log.d(LOG_TAG, "getview position " + position + " streamcounter " + PgnController.streamCounter + " games size " + games.size());
		int streamCounter = PgnController.streamCounter;
		// While games stream in, rows at or past streamCounter show "loading". A streamCounter of
		// 0 turns this off. For example, with streamCounter 50, row 60 is a loading row.
		boolean markedAsLoading = position >= streamCounter && streamCounter > 0;
		if (markedAsLoading)
		{
			holder.titleView.setText(R.string.loading);
			holder.detailsView.setText(R.string.loading);
		} else if ((activity != null) && (position < games.size()))
		{
			PgnGame pgnGame = games.get(position);
			String whiteName = PgnTextUtil.formatPlayerName(pgnGame.white);
			String blackName = PgnTextUtil.formatPlayerName(pgnGame.black);
			
			String whiteEloString = pgnGame.whiteElo;
			String blackEloString = pgnGame.blackElo;
			String eco = pgnGame.eco;
			String gameRound = pgnGame.round;
			String result = pgnGame.result;
			String date = pgnGame.date;
			
			String site = pgnGame.site;
			String title = pgnGame.title;
			
			// Game numbers are shown 1-based and the players are wrapped in bold HTML, which
			// Html.fromHtml renders.
			descriptionBuilder.append(pgnGame.index + 1).append(". ").append("<b>").append(whiteName);
			
			contentDescriptionBuilder.append(pgnGame.index + 1).append('.').append(whiteName).append('.').append(' ');
			
			// The white Elo is shown only when the rating flags allow it and the value is neither
			// empty nor "?". The same rule applies to black.
			if ((showRatingsAlt || isFreeApp) && !TextUtils.isEmpty(whiteEloString) && !"?".equals(whiteEloString))
			{
				descriptionBuilder.append(' ').append('(').append(whiteEloString).append(')');
				contentDescriptionBuilder.append(activity.getString(R.string.acc_elo)).append(' ').append(whiteEloString).append(' ');
			}
			
			if (isGameVisible(position))
			{
				descriptionBuilder.append(" - ").append(blackName);
				contentDescriptionBuilder.append(blackName).append('.').append(' ');
				
				if ((showRatingsAlt || isFreeApp) && !TextUtils.isEmpty(blackEloString) && !"?".equals(blackEloString))
				{
					descriptionBuilder.append(' ').append('(').append(blackEloString).append(')');
					contentDescriptionBuilder.append(activity.getString(R.string.acc_elo)).append(' ').append(blackEloString).append('.');
				}
				descriptionBuilder.append("</b>");
			} else
			{
				// For games past the free limit, the black player's name is replaced with the
				// paid-only label.
				descriptionBuilder.append(" - ").append(activity.getString(R.string.paid_app_only)).append("</b>");
				contentDescriptionBuilder.append(activity.getString(R.string.paid_app_only)).append(' ');
			}
			
			// The showRatings layout puts the result in bold on the details line. The other layout
			// puts it on the title line and adds the game title in brackets to the plain-text
			// details.
			if (showRatings)
			{
				holder.titleView.setText(Html.fromHtml(descriptionBuilder.toString()));
				descriptionBuilder.delete(0, descriptionBuilder.length());
				descriptionBuilder.append("<b>").append(result).append("</b>").append(' ');
				
				contentDescriptionBuilder.append(MoveAnnouncer.resultText(activity, result)).append('.');
				if (!TextUtils.isEmpty(eco) && ! "?".equals(eco))
				{
					descriptionBuilder.append(eco).append(", ");
					contentDescriptionBuilder.append(activity.getString(R.string.acc_eco)).append(' ').append(eco).append('.');
				}
				appendRound(gameRound);
				descriptionBuilder.append(date).append(", ").append(site);
				contentDescriptionBuilder.append(date).append('.').append(site);
				
				holder.detailsView.setText(Html.fromHtml(descriptionBuilder.toString()));
				descriptionBuilder.delete(0, descriptionBuilder.length());
			} else
			{
				descriptionBuilder.append(' ').append(result);
				contentDescriptionBuilder.append(MoveAnnouncer.resultText(activity, result)).append('.');
				holder.titleView.setText(Html.fromHtml(descriptionBuilder.toString()));
				descriptionBuilder.delete(0, descriptionBuilder.length());
				
				if (!TextUtils.isEmpty(eco) && ! "?".equals(eco))
				{
					descriptionBuilder.append(eco).append(", ");
					contentDescriptionBuilder.append(activity.getString(R.string.acc_eco)).append(' ').append(eco);
				}
				appendRound(gameRound);
				descriptionBuilder.append(date).append(", ").append(site);
				contentDescriptionBuilder.append(date).append('.').append(site);
				if (!TextUtils.isEmpty(title))
				{
					descriptionBuilder.append(' ').append('[').append(title).append(']');
				}
				
				holder.detailsView.setText(descriptionBuilder.toString());
				descriptionBuilder.delete(0, descriptionBuilder.length());
			}
			// The header view gets only the 1-based game number.
			descriptionBuilder.append(pgnGame.index + 1).append(". ");
			holder.headerView.setText(descriptionBuilder.toString());
			descriptionBuilder.delete(0, descriptionBuilder.length());
			// The selected game's title gets a color that depends on the theme, and every other
			// row's title is reset so recycled rows lose the highlight.
			if ((pgnGame.index == selectedIndex) && !markedAsLoading)
			{
				if (isDarkTheme)
				{
					holder.titleView.setTextColor(Color.YELLOW);
				} else
				{
					holder.titleView.setTextColor(Color.BLUE);
				}
			} else
			{
				
				if (isDarkTheme)
				{
					holder.titleView.setTextColor(Color.WHITE);
				} else
				{
					holder.titleView.setTextColor(Color.BLACK);
				}
			}
		}
		// Only the light theme alternates row backgrounds: even rows use the selector, odd rows
		// use white.
		if (!isDarkTheme)
		{
			if ((position % 2) == 0)
			{
				holder.itemView.setBackgroundResource(selectorResId);
			} else
			{
				holder.itemView.setBackgroundResource(R.drawable.list_selector_white);
			}
		}
		// Loading rows and out-of-range rows leave the builder empty, so they get an empty
		// description.
		holder.itemView.setContentDescription(contentDescriptionBuilder.toString());
		contentDescriptionBuilder.delete(0, contentDescriptionBuilder.length());
	}
	
	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount()
	{
		int total = 0;
		if (hasActiveFilter())
		{
			total = PgnController.scannedGames.size();
		} else
		{
			// During streaming, totalGames can exceed the loaded list; binding handles those rows
			// through the loading and size checks.
			total = GamesBrowserActivity.pgnController.totalGames;
		}
		return total;
	}
	
	// Create new views (invoked by the layout manager)
	@Override
	public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// create a new view
		View root = inflater.inflate(R.layout.game_browser_row, parent, false);
		
		return new GameViewHolder(root);
	}
	
	public void refreshList()
	{
		boolean filtering = hasActiveFilter();
		MainUtil.printLine("GBA uL filtered " + filtering);
		Log.d(LOG_TAG, "update list, searchterm " + searchTerm);
		// Filtering runs asynchronously, with the progress bar shown until publishResults hides
		// it. Without a filter, the full list is simply redrawn.
		if (filtering)
		{
			if (activity != null)
			{
				activity.progressBar.setVisibility(View.VISIBLE);
			}
			searchFilter.filter(searchTerm);
		} else
		{
			notifyDataSetChanged();
		}
	}
	
	@Override
	public String getSectionName(int position)
	{
		// The fast-scroll bubble shows the 0-based row position.
		return String.valueOf(position);
	}
	
	@Override
	public Filter getFilter()
	{
		return searchFilter;
	}
}
