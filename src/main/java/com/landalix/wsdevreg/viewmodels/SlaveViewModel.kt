/*
 * Exposes the stored slave device list as LiveData that stays null until DatabaseCreator reports
 * the database created, then follows the slaveDao getAll query.
 */
package com.landalix.wsdevreg.viewmodels

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.landalix.wsdevreg.database.DatabaseCreator
import com.landalix.wsdevreg.database.SlaveEntity

/**
 * Wrapper around the list of slave devices stored in the database
 */
class SlaveViewModel(application: Application) : AndroidViewModel(application)
{
	val observableProducts: LiveData<List<SlaveEntity>?>
	companion object
	{
		// Shared holder whose value is null, served while databaseCreated is false or null.
		val ABSENT = MutableLiveData<List<SlaveEntity>?>().apply { this.value = null }
	}

	init
	{
		// switchMap swaps the observed source on each databaseCreated change, so a later false
		// sends observers back to ABSENT.
		observableProducts = Transformations.switchMap(DatabaseCreator.databaseCreated) { isDbCreated: Boolean? ->
			if (isDbCreated != true) ABSENT else DatabaseCreator.wsDatabase.slaveDao().getAll()
		}
	}
}
