/*
 * Shows one central unit record from CentralUnitViewModel and lets the user rename it, move to
 * registration or archiving, and compare its stored position with the device's live position on a
 * static map image. The view model's observer fills the text views and keeps the latest record in
 * centralUnitEntity, which the click handlers and both AsyncTasks then read and change in place
 * before writing it back through the central unit DAO. Location fixes from the network and GPS
 * providers arrive between onResume and onPause and are filtered by isBetterLocation. The map
 * switch chooses between the live fix and the first stored position.
 */
package com.landalix.wsdevreg.management

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.landalix.wsdevreg.ArchiveActivity
import com.landalix.wsdevreg.L
import com.landalix.wsdevreg.R
import com.landalix.wsdevreg.RegisterActivity
import com.landalix.wsdevreg.database.CentralUnitEntity
import com.landalix.wsdevreg.database.DatabaseCreator
import com.landalix.wsdevreg.quickfix.GlobalRegisterState
import com.landalix.wsdevreg.requestName
import com.landalix.wsdevreg.viewmodels.CentralUnitViewModel
import com.squareup.picasso.Picasso
import java.util.concurrent.atomic.AtomicBoolean

class CentralUnitFragment : Fragment() {
    /**
     * Latest record from the view model, null until the first non-null emission; the rename and
     * location tasks do nothing while it is null.
     */
    var centralUnitEntity: CentralUnitEntity? = null
    /**
     * Kept so onPause can dismiss an open name dialog.
     */
    var dialog: DialogFragment? = null

    private var currentLocation: Location? = null
    /**
     * Built once from the first record's lat/lon and never replaced, so later database writes do
     * not move it.
     */
    private var originalLocation: Location? = null

    /**
     * Resolved on first use in onResume, so an attached activity is required then.
     */
    private val locationManager by lazy { activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    private val locationListener by lazy {
        object : LocationListener {
            override fun onLocationChanged(location: Location) = onNewLocation(location)
            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_cu, container, false)

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val model = ViewModelProviders.of(this).get(CentralUnitViewModel::class.java)


        subscribeUi(model)

        this.view!!.findViewById<ImageButton>(R.id.btnEditName).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A blank entry falls back to "imc_" plus the id; with no record loaded yet the
                // template yields "imc_null".
                dialog = requestName(R.string.d_edit_cu_name, 30, {
                    var s = it
                    if (s.isBlank()) s = "imc_" + centralUnitEntity?.id
                    UpdateCUName().execute(s)
                    dialog = null
                })
            }
        })

        this.view!!.findViewById<Button>(R.id.btnRegister).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // Registration is offered only when canRegister is true; confirming starts
                // RegisterActivity and finishes the host activity.
                if (GlobalRegisterState().canRegister) {
                    val builder = AlertDialog.Builder(view.context)
                    builder.setMessage(R.string.d_register_imc)
                        .setPositiveButton(R.string.d_register,
                            DialogInterface.OnClickListener { _, _ ->
                                startActivity(Intent(activity, RegisterActivity::class.java))
                                activity?.finish()
                            })
                        .setNegativeButton(R.string.d_cancel,
                            DialogInterface.OnClickListener { _, _ ->
                            })
                    // Create the AlertDialog object and show it
                    builder.create().show()
                } else {
                    Toast.makeText(requireActivity(), R.string.s_no_sensors, Toast.LENGTH_SHORT).show()
                }
            }
        })

        this.view!!.findViewById<Button>(R.id.btnArchive).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // Archiving uses the same canRegister check, but it shows a different refusal
                // message.
                if (GlobalRegisterState().canRegister) {
                    val builder = AlertDialog.Builder(view.context)
                    builder.setMessage(R.string.d_archive_imc)
                        .setPositiveButton(R.string.d_archive,
                            DialogInterface.OnClickListener { _, _ ->
                                startActivity(Intent(activity, ArchiveActivity::class.java))
                                activity?.finish()
                            })
                        .setNegativeButton(R.string.d_cancel,
                            DialogInterface.OnClickListener { _, _ ->
                            })
                    // Create the AlertDialog object and show it
                    builder.create().show()
                } else {
                    Toast.makeText(requireActivity(), R.string.s_can_not_archive, Toast.LENGTH_SHORT).show()
                }
            }
        })

        this.view!!.findViewById<Switch>(R.id.swt_map).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                // Redraws at once, so switching to the original position also writes that position
                // back to the record.
                showCurrentLoc.set(isChecked)
                updateMap()
            }
        })
    }

    /**
     * Defaults to the live fix, which matches the map switch's initial meaning.
     */
    private val showCurrentLoc = AtomicBoolean(true) //true == show current, false == show original


    /**
     * Rejected fixes are dropped silently, and accepted ones redraw only while the live view is
     * selected.
     */
    fun onNewLocation(newLocation: Location) {
        if (isBetterLocation(newLocation, currentLocation)) {
            currentLocation = newLocation
            println("New location, very good! Lat: ${currentLocation?.latitude} lon: ${currentLocation?.longitude}")
            if (showCurrentLoc.get())
                updateMap()
        }
    }

    /**
     * Every redraw also saves the shown coordinates to the record, so the database follows
     * whichever position is on screen.
     */
    private fun updateMap() {
        if (showCurrentLoc.get()) {
            if (currentLocation != null) {
                setMapImage(view!!.findViewById(R.id.imgMap), currentLocation?.latitude, currentLocation?.longitude)
                UpdateLocation().execute(currentLocation!!)
            } else L.d("Current location is NULL")
        } else
            if (originalLocation != null) {
                setMapImage(view!!.findViewById(R.id.imgMap), originalLocation?.latitude, originalLocation?.longitude)
                UpdateLocation().execute(originalLocation!!)
            } else L.d("Original location is NULL")
    }

    /**
     * The previous bitmap stays as the placeholder and fading is disabled, so the map swaps in
     * without flashing empty.
     */
    private fun setMapImage(image: ImageView, lat: Double?, lon: Double?) {
        val api_key = "YOUR_GOOGLE_MAPS_API_KEY"
        val url = "https://maps.googleapis.com/maps/api/staticmap?center=$lat,$lon&zoom=15&size=640x320&scale=2&key=$api_key\n"
        Picasso.with(context).load(url)
            .placeholder(image.drawable)
            .noFade()
            .into(image)
    }


    /**
     * 120000 ms, the age gap beyond which time alone decides.
     */
    private val TWO_MINUTES = 1000L * 60L * 2L
    /**
     * Time is checked first, then accuracy; smaller accuracy values mean a tighter fix. Example:
     * the current fix has accuracy 20, and a new fix from the same provider arrives 30 s later
     * with accuracy 50. The delta of 30 makes it less accurate but not beyond 200, so it is
     * accepted. From another provider it would be rejected. A fix three minutes newer is accepted
     * at any accuracy.
     */
    private fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        if (currentBestLocation == null) return true

        val timeDelta = location.time - currentBestLocation.time
        val isSignificantlyNewer = timeDelta > TWO_MINUTES
        val isSignificantlyOlder = timeDelta < -TWO_MINUTES
        val isNewer = timeDelta > 0


        if (isSignificantlyNewer) return true
        else if (isSignificantlyOlder) return false

        // The conversion to Int truncates, so differences under one metre count as neither more
        // nor less accurate.
        val accuracyDelta = (location.accuracy - currentBestLocation.accuracy).toInt()
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        val isSignificantlyLessAccurate = accuracyDelta > 200
        val isFromSameProvider = isSameProvider(location.provider, currentBestLocation.provider)

        if (isMoreAccurate) return true
        else if (isNewer && !isLessAccurate) return true
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return true
        return false
    }

    /**
     * Two null providers count as the same; one null and one non-null count as different.
     */
    private fun isSameProvider(provider1: String?, provider2: String?) = provider1?.equals(provider2) ?: (provider2 == null)

    private fun subscribeUi(viewModel: CentralUnitViewModel) {
        viewModel.observableProducts.observe(this, object : Observer<CentralUnitEntity?> {
            override fun onChanged(entity: CentralUnitEntity?) {
                if (entity != null) {
                    println("Here goes subscribe!")
                    println(entity)

                    view!!.findViewById<TextView>(R.id.txtCuId).text = entity.id
                    view!!.findViewById<TextView>(R.id.txtCuName).text = entity.name
                    centralUnitEntity = entity

                    // Only the first record seeds the original position, so the toggle can always
                    // return to where the unit was stored.
                    if (originalLocation == null && centralUnitEntity != null) {
                        originalLocation = Location("empty location").apply {
                            latitude = centralUnitEntity!!.lat
                            longitude = centralUnitEntity!!.lon
                        }
                    }

                    // The connection indicator is shown or hidden only for version "2" records;
                    // other versions leave it as it is.
                    if (entity.version == "2") {
                        view!!.findViewById<ImageView>(R.id.imgIndicator).visibility = if (entity.connected) View.VISIBLE else View.GONE
                    }
                }
            }
        })
    }

    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()
        // Both providers share one listener, with updates at most every 10000 ms and 3 m, so their
        // fixes compete in isBetterLocation.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 3f, locationListener)
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 3f, locationListener)
    }

    override fun onPause() {
        super.onPause()
        // Removes both provider registrations at once, because they share the listener.
        locationManager.removeUpdates(locationListener)
        // Dismisses allowing state loss, so this does not fail if the state has already been
        // saved.
        dialog?.dismissAllowingStateLoss()
        dialog = null
    }

    @SuppressLint("StaticFieldLeak")
    inner class UpdateCUName : AsyncTask<String, Unit, Unit>() {
        /**
         * Mutates the shared record on the background thread and saves it through the DAO's create
         * call; only the first argument is used.
         */
        override fun doInBackground(vararg s: String) {
            centralUnitEntity?.apply {
                name = s[0]
                DatabaseCreator.wsDatabase.centralUnitDao().create(this)
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class UpdateLocation : AsyncTask<Location, Unit, Unit>() {
        /**
         * Copies only latitude and longitude from the first location into the record, then saves
         * it the same way as a rename.
         */
        override fun doInBackground(vararg locations: Location) {
            centralUnitEntity?.apply {
                lat = locations[0].latitude
                lon = locations[0].longitude
                DatabaseCreator.wsDatabase.centralUnitDao().create(this)
            }
        }
    }
}
