/*
 * Builds a horizontal strip of one season's episodes for TvActivity's programme info drawer. It is
 * a plain class: it is constructed with the activity, season id and name, and initView inflates
 * the layout and returns the view for the caller to place. The adapter takes its item count from
 * the season's id list, while each bind fetches the episode at that position from the drawer's
 * current programme. A tile shows the name and the icon (requested asynchronously, then redrawn
 * through the iconLoaded callback) and highlights the episode that starts at the current
 * programme's time. A tap on a past episode with a record loads it into the drawer.
 */
package com.galvalor.tv.gp.mbl.tv.channels;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.components.RoundRectCornerImageView;
import com.galvalor.tv.gp.mbl.intarfaces.IconFragment;
import com.galvalor.tv.gp.mbl.intarfaces.ObjectWithIcon;
import com.galvalor.tv.gp.mbl.models.Program;

import java.util.ArrayList;
import java.util.Date;

public class SeasonFragment {
    public static final String bundleSeasonId = "seasonId";
    public static final String bundleSeasonName = "seasonName";

    
    View fragment; // стартовая вьюшка фрагмента
    int seasonId; // айди-сезона для поиска сериалов с текущим сезоном
    String seasonName; // имя сезона, если указано
    LinearLayout seriesGrid; // контейнер для серий
    SeriesArrayAdapter mAdapter;
	int itemHeight;
	TvActivity mContext;
	int gridFirstVisiblePosition = 0; // текущая первая показываемая плитка в сетке для сериалов
	
	/**
	 * mAdapter exists only after initView, so initView must run before notifyDataSetChanged.
	 */
	public SeasonFragment(TvActivity context,int seasonId,String seasonName) {
		mContext = context;
		this.seasonId = seasonId;
		this.seasonName = seasonName;
		itemHeight = context.getResources().getDimensionPixelOffset(R.dimen.channel_item_height); // такая же высота, как и для каналов
	}

	// инициирую view и заполняю данные
	public View initView(){
		// Inflated with no parent, so the caller attaches the returned view.
		fragment = LayoutInflater.from(mContext).inflate(R.layout.fragment_program_info_season, null,false);
		// получаю идентификаторы сериалов, которые можно отобразить в этом сезоне
		ArrayList<Integer> moviesList  = mContext.mProgramInfoDrawer.currentProgram.getSerieIdsOfSeasonId(seasonId);
		if(seasonName==null || seasonName.equals("")){
			fragment.findViewById(R.id.seasonTitle).setVisibility(View.GONE);
		} else {
			((TextView) fragment.findViewById(R.id.seasonTitle)).setText(seasonName);
		}
	    RecyclerView grid = (RecyclerView) fragment.findViewById(R.id.serialsGrid); // список сериалов

		
		// The id list only sets the number of tiles; binding reads the episodes separately by
		// position.
		mAdapter = new SeriesArrayAdapter(mContext, moviesList);
		
	    LinearLayoutManager layoutManager = new LinearLayoutManager(mContext.getApplicationContext());
	    
	    layoutManager.setOrientation(RecyclerView.HORIZONTAL);
	    grid.setLayoutManager(layoutManager);
	    grid.setItemAnimator(new DefaultItemAnimator());
	    
	    grid.setAdapter(mAdapter);
	    
	    // при касании списка блокируем свайп шторки
	    grid.setOnTouchListener(new View.OnTouchListener() {
	    	
	        @Override
	        public boolean onTouch(View view, MotionEvent motionEvent) {
	        	// The flag is set on every touch, and returning false leaves the touch to the list
	        	// so it still scrolls.
	        	mContext.blockDrawerSwipe = true;
	            return(false);
	        }
	    });
	    mAdapter.notifyDataSetChanged();
	    
	    adjustGridView();
	    
	    return(fragment);
	}
	
	public void adjustGridView() {
	}
	
	// адаптер для fragment_program_info_serie_item
		private class SeriesArrayAdapter extends RecyclerView.Adapter<SeriesArrayAdapter.MyViewHolder> implements IconFragment{
			
			private ArrayList<Integer> moviesList; // идентификаторы серий сезона
		    /**
		     * Holds the most recently bound serie (null when the drawer has closed).
		     */
		    Program.Season.Serie serie;
		    TvActivity mContext;
			
			class MyViewHolder extends RecyclerView.ViewHolder {
		        public View convertView;

		        MyViewHolder(View view) {
		            
		        	super(view);
		        	convertView = view;
		        	
		        }
		        
			}

			/**
			 * callback-процедура, будет вызвана из загрузочного кода после (или перед) загрузкой картинки
			 */
			@Override
			public void iconLoaded(ObjectWithIcon iconObject, boolean isBigIcon) {
				Log.d("MOOVI", "icon loaded "+((Program.Season.Serie) iconObject).iconUrl);
				notifyDataSetChanged();
			}
			
			// Constructor
		    public SeriesArrayAdapter(TvActivity context, ArrayList<Integer> moviesList) {
		        this.moviesList = moviesList; // все свои плитки
		        mContext = context;
		    }

		    @Override
		    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		        View itemView = LayoutInflater.from(parent.getContext())
		                .inflate(R.layout.fragment_program_info_serie_item, parent, false);

		        return new MyViewHolder(itemView);
		    }
		    
		    // заполняем тут
			@Override
			public void onBindViewHolder(MyViewHolder holder, int position) {
				// Holders are recycled, so the handler and title are reset first; otherwise a
				// reused tile could keep the previous episode's click action.
				final View convertView = holder.convertView;
				
				convertView.findViewById(R.id.icon_button).setOnClickListener(null);
				((TextView) convertView.findViewById(R.id.serie_title)).setText(R.string.error_getting_data);
				
				// обычно не делаем этого во вьюшках, но тут важно выполнить загрузку при наличии текущего юзера
				Moovi application = (Moovi) mContext.getApplication();
				// With no application or current user, the tile keeps the error text and has no
				// click handler.
				if(application!=null && application.getCurrentUser()!=null){
					try{
						// A position with no matching episode throws, and the catch leaves serie
						// null so the tile keeps the error text.
						serie = mContext.mProgramInfoDrawer.currentProgram.getSeriesOfSeasonId(seasonId).get(position);
					}catch(Exception e){
						serie = null;
					}
					if(serie!=null){
							((TextView) convertView.findViewById(R.id.serie_title)).setText(serie.name);
							final RoundRectCornerImageView iconImageView = ((RoundRectCornerImageView) convertView.findViewById(R.id.serie_logo));
							final Button  icon_button = (Button) convertView.findViewById(R.id.icon_button);
							// в теге кнопки: идентификатор канала и время начала серии
							icon_button.setTag(serie.channelId+"-"+serie.startTime);
						// The progress bar stays visible until getLogoAcync reports back through
						// iconLoaded and the tile is bound again with the icon.
						if(!serie.isSmallIconDownloaded()){
							// иконка не загружена, запрашиваю загрузку
							iconImageView.setVisibility(View.GONE);
							convertView.findViewById(R.id.serie_logo_progressbar).setVisibility(View.VISIBLE);
							serie.getLogoAcync(this);
						} else {
							// иконка загружена
							iconImageView.setVisibility(View.VISIBLE);
							convertView.findViewById(R.id.serie_logo_progressbar).setVisibility(View.GONE);
							iconImageView.setRadius(mContext.getResources().getDimension(R.dimen.round_corner_radius));
							iconImageView.setImageBitmap(serie.icon);
						}
		// обновляем выделенность передачи
			
				convertView.findViewById(R.id.serie_item_container).setBackgroundResource(mContext.mProgramInfoDrawer.currentProgram.timeStart.getTime() == serie.startTime ?  R.drawable.round_program_item_selected : R.drawable.round_program_item);
		// задаем обработчик
				if(serie.startTime < (new Date().getTime()) && serie.hasRecord){
					icon_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
		// The highlight is set at once, while loading is posted to the view's queue, so the
		// selected background is applied before the drawer reloads.
		convertView.findViewById(R.id.serie_item_container).setBackgroundResource(R.drawable.round_program_item_selected);
		final String[] parts = v.getTag().toString().split("-");
		v.post(new Runnable() {
			@Override
			public void run() {
					if(parts.length==2){
						mContext.mProgramInfoDrawer.loadProgram(Integer.parseInt(parts[0]),Long.parseLong(parts[1]));
					}
			}
		});
		}});
				}
				}
		            
				}
		    }

		    @Override
		    public int getItemCount() {
		        return moviesList.size();
		    }
		}

	/**
	 * Refreshes every tile through the adapter made in initView.
	 */
	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}
	
	
	public void focusSelection() {
	}
}
