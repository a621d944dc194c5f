/*
 * Lists the tariffs fetched by GetAllTarriffList and lets the user pick, edit or add one. onCreate
 * wires the views and starts a fetch when a connection exists, and the refresh icon repeats that
 * fetch. setResponse installs the returned list in a new adapter. A tap saves the chosen tariff,
 * and its waiting mode, to PrefUtils and closes the screen. A long press opens SelectOrAddTarriff
 * with that tariff, and the add button opens it with nothing. Each row shows a marker when its id
 * matches the tariff stored in PrefUtils.
 */
package com.jallavex.hifitravels.taximeter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.taximeter.api.GetAllTarriffList;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.models.UserProfile;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class AddOrEditTarriff extends AppCompatActivity {

    RecyclerView tarriffList;
    ImageView rippleAddnewTarrif,rippleBack,imgRefresh;
    /**
     * Stays null until setResponse receives a non-empty list, which is why both item click
     * handlers check it first.
     */
    TarraiffRecyclerAdapter rcAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addoredittarriff);

        tarriffList = (RecyclerView)findViewById(R.id.tarriffList);
        tarriffList.setHasFixedSize(true);
        tarriffList.setLayoutManager(new LinearLayoutManager(this));
        rippleAddnewTarrif = (ImageView)findViewById(R.id.rippleAddnewTarrif);
        rippleBack = (ImageView)findViewById(R.id.rippleBack);
        imgRefresh = (ImageView)findViewById(R.id.imgRefresh);
        UserProfile userProfile=PrefUtils.getCurrentUser(AddOrEditTarriff.this);
        // The add button is hidden when there is no stored user or the stored user's id is 0; all
        // other controls stay available.
        if(userProfile==null||userProfile.getId()==0)
            rippleAddnewTarrif.setVisibility(View.GONE);
        rippleAddnewTarrif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddOrEditTarriff.this,SelectOrAddTarriff.class);
                startActivity(intent);
                // This activity closes after starting the next one, so going back from
                // SelectOrAddTarriff does not return here.
                finish();
                overridePendingTransition(R.anim.slide_in,R.anim.slide_out);


            }
        });

        tarriffList.addOnItemTouchListener(
                new RecyclerItemClickListener(this, tarriffList,new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {

                        if(rcAdapter!=null)
                        {
                            TarriffModel model = rcAdapter.getItemPosition(position);
                            // The tariff is saved before its waiting mode, so the stored tariff is
                            // updated even when the mode is not recognised.
                            PrefUtils.setCurrentTarriff(model,AddOrEditTarriff.this);

                            // Only "M" or "A" in either case (for example "m" is stored as "M")
                            // updates the waiting method; a null, empty or other value leaves the
                            // previously stored method as it was.
                            if(model!=null&&model.getWaiting_mode()!=null&&!model.getWaiting_mode().equals("")&&model.getWaiting_mode().equalsIgnoreCase("M"))
                                PrefUtils.selectedWatingMethod("M",AddOrEditTarriff.this);
                            else if(model!=null&&model.getWaiting_mode()!=null&&!model.getWaiting_mode().equals("")&&model.getWaiting_mode().equalsIgnoreCase("A"))
                                PrefUtils.selectedWatingMethod("A",AddOrEditTarriff.this);

                            finish();
                            overridePendingTransition(R.anim.back_slide_in,R.anim.back_slide_out);

                        }


                    }

                    @Override public void onItemLongClick(View view, int position) {

                        // A long press opens the tariff in SelectOrAddTarriff's edit mode.
                        if(rcAdapter!=null)
                        {
                            Intent intent = new Intent(AddOrEditTarriff.this,SelectOrAddTarriff.class);
                            // Passes the whole model as an extra, so TarriffModel must be
                            // Serializable or Parcelable for this overload to compile.
                            intent.putExtra("tarrifftoedit",rcAdapter.getItemPosition(position));
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                        }
                    }
                })
        );

        rippleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.back_slide_in,R.anim.back_slide_out);

            }
        });

        imgRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When offline, checkConnection shows an alert and the fetch is skipped, so the
                // list on screen stays as it was.
                if(checkConnection())
                {
                    new GetAllTarriffList(AddOrEditTarriff.this).execute();

                }
            }
        });
        // Initial load when the screen opens; with no connection the list stays empty until the
        // refresh icon succeeds.
        if(checkConnection())
        {
            new GetAllTarriffList(AddOrEditTarriff.this).execute();

        }
    }


    /**
     * Returns ConnectivityReceiver's current status and, as a side effect, shows an alert dialog
     * when there is no connection.
     */
    private boolean checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();

        if (!isConnected) {
            Configs.showAlertDialog(this, "Internet connection",
                    "Sorry! Not connected to internet");
        }

        return isConnected;
    }

    /**
     * Holds the row's views, looked up once per holder, so binding a row only sets text and
     * visibility.
     */
    public class RecyclerViewHolders extends RecyclerView.ViewHolder{

        public TextView txtTarriffName,txtFirstBlockDistance,txtFirstDistanceBlockPrice,txtAdditionalDistancePrice,txtFreeWaitingMinute;
        public TextView txtAdditionalWaitingMinutesPrice,txtTarrifRemark;
        public ImageView imgIsProfileSelected;


        public RecyclerViewHolders(View itemView) {

            super(itemView);
            txtTarriffName = (TextView)itemView.findViewById(R.id.txtTarriffName);
            txtFirstBlockDistance = (TextView)itemView.findViewById(R.id.txtFirstBlockDistance);
            txtFirstDistanceBlockPrice = (TextView)itemView.findViewById(R.id.txtFirstDistanceBlockPrice);
            txtAdditionalDistancePrice = (TextView)itemView.findViewById(R.id.txtAdditionalDistancePrice);
            txtFreeWaitingMinute = (TextView)itemView.findViewById(R.id.txtFreeWaitingMinute);
            txtAdditionalWaitingMinutesPrice= (TextView)itemView.findViewById(R.id.txtAdditionalWaitingMinutesPrice);
            txtTarrifRemark = (TextView)itemView.findViewById(R.id.txtTarrifRemark);
            imgIsProfileSelected = (ImageView)itemView.findViewById(R.id.imgIsProfileSelected);
        }

    }

    class TarraiffRecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolders> {

        private List<TarriffModel> itemList;

        public TarraiffRecyclerAdapter(List<TarriffModel> itemList) {
            this.itemList = itemList;
        }


        /**
         * Returns the model at an adapter index; an index outside the list throws
         * IndexOutOfBoundsException.
         */
        public TarriffModel getItemPosition(int position) {
            return itemList.get(position);
        }

        @Override
        public RecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
            // With a null parent, the row root's layout_width and layout_height attributes are not
            // applied from the XML.
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tarrif_list_item, null);
            return new RecyclerViewHolders(layoutView);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolders holder, final int position) {

            holder.txtTarriffName.setText(itemList.get(position).getTariff_name());
            // Numeric tariff fields are stored as strings and shown with two decimals, so "3.5"
            // appears as "3.50". Text that is not a number throws NumberFormatException. The
            // default locale may use a comma as the decimal separator.
            holder.txtFirstBlockDistance.setText(String.format("%.2f",Float.parseFloat(itemList.get(position).getFirst_km_distance_block())));
            holder.txtFirstDistanceBlockPrice.setText(String.format("%.2f",Float.parseFloat(itemList.get(position).getFirst_distance_block_price())));
            holder.txtAdditionalDistancePrice.setText(String.format("%.2f",Float.parseFloat(itemList.get(position).getAdditional_distance_price())));
            holder.txtFreeWaitingMinute.setText(String.format("%.2f",Float.parseFloat(itemList.get(position).getFree_waiting_min())));
            holder.txtAdditionalWaitingMinutesPrice.setText(String.format("%.2f",Float.parseFloat(itemList.get(position).getPrice_per_waiting_min())));
            holder.txtTarrifRemark.setText(itemList.get(position).getRemarks());

            // The current tariff is read again on every bind, so the marker matches whatever
            // PrefUtils holds at that moment. A stored id of 0 marks no row.
            TarriffModel tarriffModel = PrefUtils.getCurrentTarriff(AddOrEditTarriff.this);

            if(tarriffModel!=null&&tarriffModel.getTarriff_id()!=0&&(itemList.get(position).getTarriff_id()== tarriffModel.getTarriff_id()))
                holder.imgIsProfileSelected.setVisibility(View.VISIBLE);
            else
                holder.imgIsProfileSelected.setVisibility(View.GONE);

        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }
    }


    /**
     * A null or empty response leaves the previous adapter and list in place, so a fetch that
     * returns nothing does not clear the screen. Each non-empty response replaces the adapter
     * rather than updating it.
     */
    public void setResponse(ArrayList<TarriffModel> response) {

        if(response!=null&&response.size()>0) {
            rcAdapter = new TarraiffRecyclerAdapter(response);
            tarriffList.setAdapter(rcAdapter);
        }
    }
}
