/*
 * Shows each slave entity as one RecyclerView row with its id, name, type name, signal quality,
 * humidity, temperature and last update time. Replacing dataset redraws every row. The type name
 * is chosen by the version of cu, so cu should be set before rows bind. A long press on a row
 * passes that slave's id to the listener for removal.
 */
package com.landalix.wsdevreg.management

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.landalix.wsdevreg.R
import com.landalix.wsdevreg.database.CentralUnitEntity
import com.landalix.wsdevreg.database.SlaveEntity
import com.landalix.wsdevreg.getSignalQuality
import com.landalix.wsdevreg.getTypeNameMK1
import com.landalix.wsdevreg.getTypeNameMK2

import java.text.SimpleDateFormat

class SlaveListAdapter(private val listener: SensorsMVP.Listener) : RecyclerView.Adapter<SlaveListAdapter.SlaveViewHolder>() {

    /**
     * The list is kept as given, and any assignment rebinds all visible rows, even when only one
     * item changed.
     */
    var dataset: List<SlaveEntity> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Only its version is read, during binding, and assigning it does not refresh rows by itself.
     */
    var cu: CentralUnitEntity = CentralUnitEntity()

    @SuppressLint("SimpleDateFormat")
    private val formatter = SimpleDateFormat("HH:mm:ss")

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: SlaveViewHolder, position: Int) {
        val slave = dataset[position]
        val context = holder.id.context

        holder.id.text = slave.id.toString()
        holder.name.text = slave.name
        // Versions "1", "2" and "3" use the MK1 type names, and any other version string uses the
        // MK2 names.
        if (setOf("1", "2", "3").contains(cu.version))
            holder.type.text = getTypeNameMK1(context, slave.type)
        else
            holder.type.text = getTypeNameMK2(context, slave.type)
        // getSignalQuality maps the rssi to an entry whose text is a string resource id.
        holder.rssi.text = context.resources.getString(getSignalQuality(slave.rssi).text)
        // Humidity has a space before its unit, while temperature below has none, for example 21.5
        // followed directly by the unit.
        holder.hum.text = "${slave.hum} ${context.resources.getString(R.string.g_units_hum)}"
        holder.tmp.text = "${slave.tmp}${context.resources.getString(R.string.g_units_tmp)}"

        // A negative value means the slave was never updated. Zero falls to the else branch and is
        // formatted as a time, yet the child layout below stays hidden for it.
        if (slave.updated < 0L)
            holder.upd.setText(R.string.sf_no_updates_yet)
        else
            holder.upd.text = context.resources.getString(R.string.sf_last_update, formatter.format(slave.updated))

        // Each bind replaces the previous listener, so a recycled row always reports the id of the
        // slave bound to it last.
        holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                listener.onItemRemove(slave.id)
                return true
            }
        })

        // The child layout shows only for type "1" with an update time above zero, and is hidden
        // again when a recycled holder binds any other slave.
        holder.layChild.visibility = if (slave.type=="1" && slave.updated>0L) View.VISIBLE else View.GONE
    }

    override fun getItemCount() = dataset.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlaveViewHolder =
            SlaveViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_sensor, parent, false))

    inner class SlaveViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var id: TextView = view.findViewById(R.id._id)
        var name: TextView = view.findViewById(R.id._name)
        var type: TextView = view.findViewById(R.id._type)
        var upd: TextView = view.findViewById(R.id.txtUpdated)
        var hum: TextView = view.findViewById(R.id.txtHum)
        var tmp: TextView = view.findViewById(R.id.txtTmp)
        var rssi: TextView = view.findViewById(R.id.txtRssi)
        var layChild: View = view.findViewById(R.id.layChild)
    }
}
