/*
 * Shows the slaves stored for the current central unit, lets the user delete one after confirming,
 * and opens AddSlaveActivity from the add button. The lazily built presenter pushes list data and
 * loading state into this fragment between attachView in onViewCreated and detachView in
 * onDestroyView. The adapter is given the presenter, whose onItemRemove opens the confirmation
 * dialog; approval goes back through onItemRemoveApproved. A removal status arriving as a local
 * broadcast is passed to the presenter, and the central unit from its own view model is handed to
 * the adapter.
 */
package com.landalix.wsdevreg.management

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.landalix.wsdevreg.AddSlaveActivity
import com.landalix.wsdevreg.L
import com.landalix.wsdevreg.R
import com.landalix.wsdevreg.btle.ACTION_REMOVE_STATUS
import com.landalix.wsdevreg.btle.SLAVE_ID
import com.landalix.wsdevreg.btle.STATUS_REMOVED
import com.landalix.wsdevreg.database.CentralUnitEntity
import com.landalix.wsdevreg.database.DatabaseCreator
import com.landalix.wsdevreg.database.SlaveEntity
import com.landalix.wsdevreg.viewmodels.CentralUnitViewModel
import com.landalix.wsdevreg.viewmodels.SlaveViewModel

class SensorsFragment: Fragment(), SensorsMVP.View {
    /**
     * Lazy, so context is read on first use only; touching it while the fragment is detached
     * throws IllegalStateException.
     */
    val btManager: BtManager by lazy {DefaultBtManager(context ?: throw IllegalStateException("Null context"))}
    /**
     * The slave view model is scoped to this fragment through ViewModelProviders.
     */
    val presenter: SensorsMVP.Presenter by lazy {
        val viewModel = ViewModelProviders.of(this).get(SlaveViewModel::class.java)
        val slaveDaoManager: SlaveDaoManager = DefaultSlaveDaoManager(DatabaseCreator.wsDatabase.slaveDao())
        SensorsPresenter(viewModel, btManager, slaveDaoManager)
    }
    val adapter: SlaveListAdapter by lazy {
        SlaveListAdapter(presenter)
    }
    /**
     * onViewCreated compares this with a fresh default entity using ==; once a unit has arrived, a
     * recreated view skips subscribing again.
     */
    private var cu = CentralUnitEntity()
    private val layoutManager: RecyclerView.LayoutManager by lazy {LinearLayoutManager(activity)}

    // Receives the result of a slave removal and passes it to the presenter
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                L.d("Intent action: ${intent.action}")
                when (intent.action) {
                    // Missing extras reach the presenter as slave id -1 and status 0.
                    ACTION_REMOVE_STATUS -> presenter.onRemoveBroadcast(
                        intent.getIntExtra(SLAVE_ID, -1),
                        intent.getIntExtra(STATUS_REMOVED, 0)
                    )
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sensors, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Safe before the list is set up: an early setData only assigns to the lazily created
        // adapter.
        presenter.attachView(this)
        if (cu == CentralUnitEntity()) {
            val viewModel = ViewModelProviders.of(this).get(CentralUnitViewModel::class.java)
            subscribeUi(viewModel)
        }
        view!!.apply {
            val recyclerView = findViewById<RecyclerView>(R.id.reclist)
            // Tells RecyclerView that item changes never change its own size, so it can skip
            // re-measuring itself.
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = layoutManager
            recyclerView.itemAnimator = DefaultItemAnimator()
            recyclerView.adapter = adapter
            findViewById<FloatingActionButton>(R.id.fab).apply {
                setOnClickListener {
                    val intent = Intent(activity, AddSlaveActivity::class.java)
                    startActivity(intent)
                }
            }
        }
        // Registered here and unregistered in onDestroyView, so removal results are only handled
        // while the view exists; with no activity, nothing is registered.
        val filter = IntentFilter()
        filter.addAction(ACTION_REMOVE_STATUS)
        activity?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(broadcastReceiver, filter)
        }
    }

    override fun showOnItemRemoveDialog(id: Int) {
        // Returns without a dialog if the fragment is not attached.
        val context = context ?: return
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.d_delete_slave)
            .setPositiveButton(R.string.d_delete
            ) { _, _ ->
                presenter.onItemRemoveApproved(id)
            }
            .setNegativeButton(R.string.d_cancel
            ) { _, _ -> }
        // Create the AlertDialog object and show it
        builder.create().show()
    }

    override fun setData(slaveEntities: List<SlaveEntity>) {
        // Each update replaces the adapter's whole list.
        adapter.dataset = slaveEntities
    }

    override fun setLoading(active: Boolean) {
        // view!! throws once the view is destroyed; detachView in onDestroyView stops
        // presenter calls before that.
        val loading = view!!.findViewById<FrameLayout>(R.id.loading)
        if (active) loading.visibility = View.VISIBLE
        else loading.visibility = View.GONE
    }

    override fun onDestroyView() {
        // Runs before super so that the presenter and receiver stop calling in before the view is
        // torn down.
        presenter.detachView()
        activity?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(broadcastReceiver)
        }
        super.onDestroyView()
    }

    private fun subscribeUi(viewModel: CentralUnitViewModel) {
        // The fragment, not its view, is the owner, so the observer outlives view recreation; null
        // values are ignored and the last unit is kept.
        viewModel.observableProducts.observe(this, Observer {
            if (it != null) {
                cu = it
                adapter.cu = it
            }
        })
    }
}
