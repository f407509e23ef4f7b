/*
 * Binds a list of ContactListItem rows to a list widget, inflating one row layout per visible
 * item. getView reuses rows through a ViewHolder kept in each view's tag. It then fills name,
 * email, cargo and phone, scales their text from a stored preference, paints a background chosen
 * by the item's color index and loads the contact's picture from the app's external pictures
 * folder. The list and context given to the constructor are kept for the adapter's whole life.
 * getCount, getItem and getView all read that same list, so its size decides which positions
 * exist.
 */
package com.lorridex.miagenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

class ContactsAdapter extends BaseAdapter
{
    /**
     * Held by reference, not copied, so changes the caller makes to this list are what the adapter
     * shows the next time the widget asks for rows.
     */
    private ArrayList<ContactListItem> items;
    private LayoutInflater inflater;
    /**
     * Needed on every getView call for the preferences and the external pictures directory, not
     * only for inflation.
     */
    private Context context;

    ContactsAdapter(Context context, ArrayList<ContactListItem> items)
    {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    /**
     * IDs are therefore not stable: when the list is reordered or an item removed, the same
     * contact gets a different ID.
     */
    @Override
    public long getItemId(int position)
    {
        return position; // Define el ID como la posición del ítem
    }

    /**
     * Caches the row's child views so a recycled row skips the six findViewById lookups; it is
     * stored as the row's tag and read back on reuse.
     */
    static class ViewHolder
    {
        ImageView imageView;
        TextView titleView;
        TextView emailView;
        TextView cargoView;
        TextView phoneView;
        LinearLayout colorLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // Only a fresh row is inflated and searched for its children; a recycled convertView
        // already carries its ViewHolder in the tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.listview_contactos, null);
            holder = new ViewHolder();
            holder.imageView =  convertView.findViewById(R.id.ImgImagen);
            holder.titleView =  convertView.findViewById(R.id.TxtTitulo);
            holder.emailView =  convertView.findViewById(R.id.TxtEmail);
            holder.cargoView =  convertView.findViewById(R.id.TxtCargo);
            holder.phoneView = convertView.findViewById(R.id.TxtTlf);
            holder.colorLayout = convertView.findViewById(R.id.LayoutColor);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // Preferences are read on each row bind, so a changed text size or theme takes effect as
        // soon as rows are redrawn, without rebuilding the adapter.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The size is stored as a string; a value that is not an integer makes parseInt throw and
        // the row is not built. With the default 16 the title is 16, cargo 13, and email and phone
        // 12.
        int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        int themeId = Integer.parseInt(prefs.getString("temaApp", "1"));
        holder.titleView.setText(items.get(position).getNombre());
        holder.titleView.setTextSize(textSize);
        holder.titleView.setSelected(true);
        holder.emailView.setText(items.get(position).getEmail());
        holder.emailView.setTextSize(textSize - 4);
        holder.cargoView.setText(items.get(position).getCargo());
        holder.cargoView.setTextSize(textSize - 3);
        holder.phoneView.setText(items.get(position).getTelefono());
        holder.phoneView.setTextSize(textSize - 4);
        // Index 1 uses the theme's default background and 2 to 30 pick a fixed drawable; any other
        // value, 0 included, sets no background in this call.
        switch (items.get(position).getColor())
        {
            case 1:
                AppUtils.setDefaultItemBackground(themeId, holder.colorLayout);
                break;
            case 2:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02);
                break;
            case 3:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03);
                break;
            case 4:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04);
                break;
            case 5:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05);
                break;
            case 6:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06);
                break;
            case 7:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07);
                break;
            case 8:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08);
                break;
            case 9:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09);
                break;
            case 10:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10);
                break;
            case 11:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11);
                break;
            case 12:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12);
                break;
            case 13:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13);
                break;
            case 14:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14);
                break;
            case 15:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15);
                break;
            case 16:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16);
                break;
            case 17:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17);
                break;
            case 18:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18);
                break;
            case 19:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19);
                break;
            case 20:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20);
                break;
            case 21:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21);
                break;
            case 22:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22);
                break;
            case 23:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23);
                break;
            case 24:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24);
                break;
            case 25:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25);
                break;
            case 26:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26);
                break;
            case 27:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27);
                break;
            case 28:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28);
                break;
            case 29:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29);
                break;
            case 30:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30);
                break;
        }
        // Pictures are looked up under the app's external pictures directory, in subfolder con, by
        // the item's image path; a missing file falls back to the nofoto placeholder.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/con/" + items.get(position).getImagePath());
        if (file.exists())
        {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A sample size of 1 decodes the bitmap at full resolution, with no downscaling for
            // the row image.
            o.inSampleSize = 1;
            // The path is rebuilt from the same parts as file above, so the existence check and
            // the decode refer to the same location.
            Bitmap bm = BitmapFactory.decodeFile(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/con/" + items.get(position).getImagePath(), o);
            holder.imageView.setImageBitmap(bm);
        }
        else
        {
            holder.imageView.setImageResource(R.mipmap.nofoto);
        }
        return convertView;
    }
}
