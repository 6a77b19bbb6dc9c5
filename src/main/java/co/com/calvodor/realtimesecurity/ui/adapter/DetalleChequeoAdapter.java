/*
 * Shows a list of checklist elements, each row a title plus a nested list of that element's items
 * fed by a ChequeoItemAdapter. The adapter owns the element list: addAll fills it and redraws
 * everything, and setElemento swaps entries by id. On each bind the adapter hands its own context
 * to the row holder and then the element, and the holder rebuilds the nested list from that
 * element's items. Tapping a row's title opens a dialog with the element's description.
 */
package co.com.calvodor.realtimesecurity.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.customelements.CustomLinearLayoutManager;
import co.com.calvodor.realtimesecurity.domain.ChequeoElemento;

import java.util.ArrayList;

//esta clase es para mostrar el detalle del chequeo
public class DetalleChequeoAdapter extends RecyclerView.Adapter<DetalleChequeoAdapter.DetalleChequeoViewHolder> {

	/**
	 * Used to inflate rows and handed to every holder on bind; the holder casts it to Activity, so
	 * it must be one.
	 */
	Context context;

	/**
	 * Backing list, never null; row positions map straight onto it.
	 */
	ArrayList<ChequeoElemento> elementos;

	public DetalleChequeoAdapter(Context context) {
		this.context = context;
		this.elementos = new ArrayList<>();
	}

	@Override
	public DetalleChequeoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_detalle_chequeo_behind, parent, false);
		return new DetalleChequeoAdapter.DetalleChequeoViewHolder(view);
	}

	@Override
	public void onBindViewHolder(DetalleChequeoViewHolder holder, int position) {
		ChequeoElemento elemento = elementos.get(position);
		holder.setContext(context);
		holder.setElemento(elemento);
	}

	@Override
	public int getItemCount() {
		return elementos.size();
	}

	public void addAll(ArrayList<ChequeoElemento> elementos) {
		addAll(elementos, false);
	}

	/**
	 * Null input throws before anything changes. With limpiarActual true the old rows go first,
	 * otherwise new ones are appended: 3 rows plus 2 new gives 5 with false, 2 with true.
	 */
	public void addAll(ArrayList<ChequeoElemento> elementos, boolean limpiarActual) {
		if (elementos == null) {
			throw new NullPointerException("Las chequeos no pueden ser null");
		}

		if (limpiarActual) {
			this.elementos.clear();
		}

		this.elementos.addAll(elementos);
		notifyDataSetChanged();
	}

    /**
     * Returns the live list, not a copy, so changes made through it skip notifyDataSetChanged.
     */
    public ArrayList<ChequeoElemento> getElementos() {
        return elementos;
    }

    /**
     * Replaces every entry whose id has the same characters as the given one; no notify is sent,
     * so rows already shown keep their old data until bound again.
     */
    public void setElemento(ChequeoElemento elemento){
        for (int i = 0; i < elementos.size(); i++) {
            if (elementos.get(i).getId().contentEquals(elemento.getId())) {
                elementos.set(i, elemento);
            }
        }
    }

	class DetalleChequeoViewHolder extends RecyclerView.ViewHolder {

		Context context;
		ChequeoElemento elemento;
		ChequeoItemAdapter itemAdapter;
        private TextView itemTituloElemento;
        private RecyclerView listItems;

		public void setContext(Context context) {
			this.context = context;
		}

		public DetalleChequeoViewHolder(View itemView) {
			super(itemView);
			// Default taken from the inflated view; onBindViewHolder later overwrites it with the
			// adapter's context.
			this.context = itemView.getContext();
            listItems = (RecyclerView) itemView.findViewById(R.id.list_item_chequeo_behind);
            itemTituloElemento = (TextView) itemView.findViewById(R.id.tv_title_detalles);
			// The row itself ignores taps; only the title reacts.
			itemView.setClickable(false);

            itemTituloElemento.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogHelp();
                }
            });

		}

		/**
		 * A fresh ChequeoItemAdapter and layout manager are made on every bind, so a recycled row
		 * never keeps the items of the element it showed before. When items is null, addAll is
		 * skipped and the new nested adapter is left as created.
		 */
		public void setElemento(ChequeoElemento elemento){
			this.elemento = elemento;
			String nombreElemento = elemento.getNombre();
			itemTituloElemento.setText(nombreElemento);
			itemAdapter = new ChequeoItemAdapter((Activity) context);
			CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(context);
			listItems.setLayoutManager(layoutManager);
			listItems.setAdapter(itemAdapter);
			if (this.elemento.getItems() != null) {
				this.itemAdapter.addAll(this.elemento.getItems(), true);
			}
		}

		/**
		 * Reads the description of the element from the last bind, so it matches the row on
		 * screen; the close icon hides the dialog.
		 */
		private void dialogHelp() {
			final Dialog dialog =  new Dialog(context);
			dialog.setContentView(R.layout.dialog_ayuda);

			TextView textoAyuda = (TextView)dialog.findViewById(R.id.tv_help_text);
			ImageView btnCerrar = (ImageView)dialog.findViewById(R.id.btn_cerrar);

			textoAyuda.setText(this.elemento.getDescripcion());
			dialog.setTitle(R.string.title_ayuda);
			dialog.show();

			btnCerrar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.hide();
				}
			});
		}
	}
}
