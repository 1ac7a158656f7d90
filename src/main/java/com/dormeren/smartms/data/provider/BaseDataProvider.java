package com.dormeren.smartms.data.provider;

import android.database.Observable;

import com.dormeren.smartms.data.item.Item;

/**
 * Data provider base class. This class contains the set of
 * interfaces and methods to manage provider observers register.
 */

public abstract class BaseDataProvider<T extends Item> extends Observable<BaseDataProvider.DataProviderObserver> {

	/**
	 * Register the given observer for any change on the given data provider.
	 * 
	 * @param observer Observer to register.
	 */
	@Override
	public void registerObserver(DataProviderObserver observer) {
		super.registerObserver(observer);
	}

	/**
	 * Unregister the given observer.
	 * 
	 * @param observer Observer to unregister.
	 */
	@Override
	public void unregisterObserver(DataProviderObserver observer) {
		super.unregisterObserver(observer);
	}

	/**
	 * Notify all registered observers of any changes on the data set. While
	 * calling this method, observer object receive the notifyChange event.
	 */
	protected void notifyObservers(int contentChangeType, Object itemObject) {
		// Observable's register and unregister lock on the same list, so it cannot change from
		// another thread while this loop runs.
		synchronized (mObservers) {
			// since onChanged() is implemented by the app, it could do anything,
			// including removing itself from {@link mObservers} - and that could cause problems if
			// an iterator is used on the ArrayList {@link mObservers}.
			// to avoid such problems, just march thru the list in the reverse order.
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				// onChanged runs on the caller's thread while the lock is held. A slow observer
				// delays registration and unregistration everywhere.
				mObservers.get(i).onChanged(contentChangeType, itemObject);
			}
		}
	}

	/**
	 * Data provider listener.
	 */
	public interface DataProviderObserver {
		/**
		 * This method will be called to notify observers
		 * if there is any data changes in the data set.
		 */
		public void onChanged(int contentChangeType, Object itemObject);
	}
}
