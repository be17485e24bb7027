package com.landalix.wsdevreg.viewmodels

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import com.landalix.wsdevreg.database.CentralUnitEntity
import com.landalix.wsdevreg.database.DatabaseCreator

/**
 * Wrapper around the central unit table
 */
class CentralUnitViewModel(application: Application) : AndroidViewModel(application)
{
	//Observer for central unit data
	val observableProducts: LiveData<CentralUnitEntity?>

	companion object
	{
		//Empty data to send while the database is not created
		val ABSENT = MutableLiveData<CentralUnitEntity?>().apply { this.value = null }
	}

	init
	{
		// Observers get ABSENT while the creation flag is null or false. Once it is true, the
		// source switches to the DAO query, so the database is only read after it exists.
		observableProducts = Transformations.switchMap(DatabaseCreator.databaseCreated) { isDbCreated: Boolean? ->
			if(isDbCreated != true) ABSENT
			else DatabaseCreator.wsDatabase.centralUnitDao().get()
		}
	}
}
