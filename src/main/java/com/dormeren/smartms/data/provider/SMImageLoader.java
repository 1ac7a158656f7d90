/*
 * Loads contact and conversation avatar bitmaps into ImageViews and keeps decoded bitmaps in two
 * in-memory caches held by one shared instance. A display call first shows the default resource,
 * then loadBitmap either sets a cached bitmap at once or installs an AsyncDrawable that holds a
 * placeholder and a weak link to a BitmapWorkerTask. That task decodes off the UI thread and
 * writes its result back only if the view still carries that same task. The photo key picks the
 * source: a numeric string builds a thread avatar, a minus followed by a numeric string builds a
 * group avatar, a string containing "content" goes through the contacts provider, and anything
 * else is read as a file path. Composed avatars tile up to four member bitmaps, and a default
 * contact icon fills any slot without a photo.
 */
package com.dormeren.smartms.data.provider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.provider.cache.SimpleCache;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance per process, obtained through getInstance; both caches are shared between the UI
 * thread and background decode tasks.
 */
public class SMImageLoader {

    private final static String TAG = Logger.getTagForClass(SMImageLoader.class);
    /**
     * Volatile so that the double-checked read in getInstance sees a fully constructed instance
     * once another thread has published it.
     */
    private static volatile SMImageLoader mImageLoader;
    private final Context mContext;
    /**
     * This cache contains the Bitmaps of contacts, keyed by their photo uri
     */
    private SimpleCache<String, Bitmap> mBitmapCache;
    /**
     * Keyed by drawable resource id; besides display placeholders it also holds the group and
     * default contact icons used when composing avatars.
     */
    private SimpleCache<Integer, Bitmap> mPlaceHolderBitmapCache;

    /**
     * Matched with contains, not as a prefix, so any key with this text anywhere in it takes the
     * contacts-provider route.
     */
    private final static CharSequence CONTENT = "content";
    private static final boolean DEBUG_DISABLE_CACHE = false;

    private SMImageLoader(Context context) {
        this.mContext = context;
        // Both caches are built with the same parameters, and DEBUG_DISABLE_CACHE is passed
        // straight through to each.
        mBitmapCache = new SimpleCache<String, Bitmap>(
                16,
                512,
                0.75F,
                DEBUG_DISABLE_CACHE);

        mPlaceHolderBitmapCache = new SimpleCache<Integer, Bitmap>(
                16,
                512,
                0.75F,
                DEBUG_DISABLE_CACHE);
    }

    public static SMImageLoader getInstance() {
       // The second null check inside the lock keeps two threads that both saw null from each
       // creating an instance.
       if(mImageLoader == null) {
           synchronized (SMImageLoader.class) {
               if(mImageLoader == null) {
                   mImageLoader = new SMImageLoader(SmartMsApplication.getContext());
               }
           }
       }
        return mImageLoader;
    }


    /**
     * Precondition for a real load: a non-empty photoUri; an empty one leaves only the default
     * resource shown.
     */
    public void display(ImageView contactImageView, String photoUri, int defaultThumbnail) {
        if (contactImageView == null) {
            Logger.w(TAG, "display method : imageview argument is null");
            return;
        }
        // Set before any lookup so a reused view never keeps showing the previous contact's
        // picture while the new one loads.
        contactImageView.setImageResource(defaultThumbnail);


        // TODO : When Failed to found image in the specified photoUri => we display the default thumbnail
        if(StringUtil.isEmpty(photoUri)) {
            return ;
        } else {
            loadBitmap(photoUri, contactImageView,defaultThumbnail);
        }
    }

    /**
     * A resource id of 0 yields null, and the AsyncDrawable is then built with no bitmap; a failed
     * decode is not cached, so it is retried on the next call.
     */
    private Bitmap fetchPlaceHolderBitmap(int placeHolderResource) {
        if(placeHolderResource == 0) {
            return null;
        } else {
            Bitmap placeHolderBitmap = mPlaceHolderBitmapCache.get(placeHolderResource);
            if(placeHolderBitmap == null) {
                placeHolderBitmap = BitmapFactory.decodeResource(mContext.getResources(), placeHolderResource);
                if(placeHolderBitmap != null) {
                    mPlaceHolderBitmapCache.put(placeHolderResource,placeHolderBitmap);
                }
            }
            return placeHolderBitmap;
        }
    }

    /**
     * Same flow as the URI overload, except the key is read from the contact; a null contact or an
     * empty photo URI leaves the default resource in place.
     */
    public void display(ImageView contactImageView, ContactItem contact, int defaultThumbnail) {
        if (contactImageView == null) {
            Logger.w(TAG, "display method : imageview argument is null");
            return;
        }
        contactImageView.setImageResource(defaultThumbnail);

        if (contact == null) {
            Logger.w(TAG, "display empty contact => show default contact");
        } else {
            // TODO : When Failed to found image in the specified contact => we display the default thumbnail
            if(!StringUtil.isEmpty(contact.getPhotoUri())) {
                loadBitmap(contact.getPhotoUri(), contactImageView,defaultThumbnail);
            }
        }
    }


    /**
     * Precondition: imageView must be non-null, since it is used directly on both branches; a
     * cache hit is applied synchronously and starts no task.
     */
    public void loadBitmap(String photoUri, ImageView imageView,int defaultResourceId) {
        Bitmap b = mBitmapCache.get(photoUri);
        if(b != null ) {
            Logger.d(TAG, " Bitmap retreived from cache with path :" +  photoUri);
            imageView.setImageBitmap(b);
        } else {
            Logger.d(TAG, " Bitmap not found in cache with path :" +  photoUri + " will be retrieved with asyncTask");
            Bitmap placeHolderBitmap = fetchPlaceHolderBitmap(defaultResourceId);
            // Reached through display, the view's drawable has just been replaced by the default
            // resource, so no earlier task is found here; an earlier task that finishes later is
            // still kept off the view by the identity check in onPostExecute, though its bitmap
            // still enters the cache.
            if(cancelPotentialWork(photoUri, imageView)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
                // The drawable is the link between view and task: later calls and the task itself
                // read it back through getBitmapWorkerTask to learn which task owns the view.
                final AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(), placeHolderBitmap, task);
                imageView.setImageDrawable(asyncDrawable);
                task.execute(photoUri);
            }
        }
    }

    /**
     * The view is held weakly so a pending decode does not keep a discarded view alive; photoUri
     * stays null until doInBackground starts, and cancelPotentialWork reads it from the UI thread.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        String photoUri ;
        private final WeakReference<ImageView> imageViewReference;
        public BitmapWorkerTask (ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            photoUri = params[0];
            // The cache is checked again because another task may have decoded the same key
            // between the miss in loadBitmap and this point.
            Bitmap contactIconBitmap = mBitmapCache.get(photoUri);
            if(contactIconBitmap == null) {
                // Runs on the worker thread, so thread and group keys also perform their
                // data-provider queries and bitmap composition here.
                contactIconBitmap = fetchContactBitmapFromSystem(mContext,photoUri);
            }
            return contactIconBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                // Cached even when the view has since moved to another key, so a later request for
                // this key is a cache hit.
                mBitmapCache.put(photoUri,bitmap);
                ImageView imageView = imageViewReference.get();
                BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // Only the task still referenced by the view's AsyncDrawable may write; for
                // example, a view reused for another row carries a newer task, so this older
                // result is dropped.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Placeholder drawable that also records which task is loading into its view; the reference is
     * weak, so it yields null once the task is collected.
     */
    class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,  BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }


    /**
     * Synchronous path: cache lookup, then provider or file decode, and a non-null result is
     * cached under the photo URI; a null contact or empty URI returns null and caches nothing.
     */
    public Bitmap fetchSingleContactBitmap(Context context,ContactItem contact) {
        Bitmap contactIconBitmap = null;
        if(contact == null) {
            Logger.d(TAG,"fetchSingleContactBitmap : contact item is null");
            return contactIconBitmap;
        }
        if(!StringUtil.isEmpty(contact.getPhotoUri())) {
            contactIconBitmap = mBitmapCache.get(contact.getPhotoUri());
            if(contactIconBitmap != null) {
                return contactIconBitmap;
            } else if(contact.getPhotoUri().contains(CONTENT)) {
                contactIconBitmap =  getContactIconFromSystem(context, Uri.parse(contact.getPhotoUri()));
            } else {
                contactIconBitmap =  getContactIconFromLocalStorage(context, contact.getPhotoUri());
            }
        }

        if(contactIconBitmap != null) {
            mBitmapCache.put(contact.getPhotoUri(),contactIconBitmap);
        }

        return contactIconBitmap;
    }

    /**
     * The order of tests matters: numeric keys are taken as thread ids before any path check. For
     * example, "42" gives a thread avatar, "-7" gives a group avatar with the whole string
     * including the minus passed on, a content URI is read from the provider, and anything else is
     * read as a file path; an empty key returns null.
     */
    private Bitmap fetchContactBitmapFromSystem(Context context, String photoUri) {
        Bitmap bitmap = null;
        if(!StringUtil.isEmpty(photoUri)) {
            if(StringUtil.isNumeric(photoUri)) {
                bitmap =  retrieveThreadComposedAvatar(context,photoUri);
            } else if (photoUri.startsWith("-") && StringUtil.isNumeric(photoUri.substring(1))) {
                bitmap =  retrieveCUGComposedAvatar(context,photoUri);
            } else  if(photoUri.contains(CONTENT)) {
                bitmap =  getContactIconFromSystem(context, Uri.parse(photoUri));
            } else {
                bitmap =  getContactIconFromLocalStorage(context, photoUri);
            }
        }
        return bitmap;
    }


    /**
     * The three-argument overload is used from API 14 on, with false asking for the thumbnail
     * rather than the high-resolution photo; a contact without a photo gives a null stream and so
     * a null bitmap.
     */
    @SuppressLint("NewApi")
    private Bitmap getContactIconFromSystem(Context context, Uri contactUri) {
        Bitmap contactIconBitmap = null;
        ContentResolver contentResolver = context.getContentResolver();

        InputStream photoDataStream;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    contentResolver, contactUri, false);
        else
            photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    contentResolver, contactUri);

        if (photoDataStream != null) {
            try {
                contactIconBitmap = BitmapFactory.decodeStream(photoDataStream);
            } finally {
                try {
                    photoDataStream.close();
                } catch (IOException e) {
                    Logger.w(TAG, "getContactIconFromSystem : could not close photo stream");
                }
            }
        }

        return contactIconBitmap;
    }


    private Bitmap getContactIconFromLocalStorage(Context context, String photoUri) {
        Bitmap contactIconBitmap = null;
        // A missing file returns null without decoding; decodeFile also returns null for a file it
        // cannot decode.
        if (FileUtil.isExist(photoUri)) {
            contactIconBitmap = BitmapFactory.decodeFile(photoUri);
        }
        return contactIconBitmap;
    }


    /**
     * Drops one entry so the next load reads the source again; placeholder and icon bitmaps are
     * not affected, and composed avatars are stored under their thread or group key, so that key
     * is the one to pass to refresh them.
     */
    public void invalidateCache(String photoUri) {
        if(mBitmapCache == null || StringUtil.isEmpty(photoUri)) {
            return;
        } else {
            Logger.d(TAG,"remove Contact From Cache");
            mBitmapCache.remove(photoUri);
        }
    }

    /**
     * Returns null when the view is null, when it shows something other than an AsyncDrawable, or
     * when the weakly held task has been collected.
     */
    private  static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }


    /**
     * Returns true when the caller should start a new task: no task found, or a task for another
     * key, or one whose key is not yet set, which is cancelled first; false when the same key is
     * already loading into this view.
     */
    public boolean cancelPotentialWork(String photoUri, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapUri = bitmapWorkerTask.photoUri;
            // If bitmapUri is not yet set or it differs from the new data
            if ((StringUtil.isEmpty(photoUri)) || !photoUri.equals(bitmapUri)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }



	/*
     *===================
	 * MS COMPOSED AVATAR
	 * ==================
	 */

    private Bitmap getComposedAvatarIcon(Context context) {
        // Decoded once and kept in the placeholder cache under its resource id, shared with
        // fetchPlaceHolderBitmap, so repeated fallbacks do not decode again.
        Bitmap composedAvatarBitmap = mPlaceHolderBitmapCache.get(R.drawable.contact_group);
        if(composedAvatarBitmap == null) {
            composedAvatarBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.contact_group);
            if(composedAvatarBitmap != null) {
                mPlaceHolderBitmapCache.put(R.drawable.contact_group,composedAvatarBitmap);
            }
        }
        return composedAvatarBitmap;
    }


    private Bitmap getDefaultContactIcon(Context context) {
        // Same lazy decode-and-cache as the group icon; this bitmap pre-fills every
        // composed-avatar slot until a member photo replaces it.
        Bitmap defaultContactIconBitmap = mPlaceHolderBitmapCache.get(R.drawable.contact_generic_man_4);
        if(defaultContactIconBitmap == null) {
            defaultContactIconBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.contact_generic_man_4);
            if(defaultContactIconBitmap != null) {
                mPlaceHolderBitmapCache.put(R.drawable.contact_generic_man_4,defaultContactIconBitmap);
            }
        }
        return defaultContactIconBitmap;
    }


	/**
	 * Tiles equal the thread's participant count, capped at 4, and are pre-filled with the default
	 * icon; contacts with photos from recipients and groups are merged in a HashSet, so duplicates
	 * as judged by ContactItem equality count once. Example: 6 participants, 2 with photos gives 4
	 * tiles, 2 photos and 2 defaults.
	 */
	private Bitmap retrieveThreadComposedAvatar(Context context,String threadId) {
		if (StringUtil.isEmpty(threadId)) {
			Logger.w(TAG, "retrieveThreadComposedAvatar : threadid is empty");
			return getComposedAvatarIcon(context);
		} else {
			List<ContactItem> contactsListHavingGroupWithPhoto = ThreadDataProvider.getInstance(context).getContactGroupHavingPhotoInThread(threadId);
			List<ContactItem> contactsListHavingRecipientWithPhoto = ThreadDataProvider.getInstance(context).getContactRecipientHavingPhotoInThread(threadId);
			Set<ContactItem> contactWithPhotoSet = new HashSet<ContactItem>();
			contactWithPhotoSet.addAll(contactsListHavingRecipientWithPhoto);
			contactWithPhotoSet.addAll(contactsListHavingGroupWithPhoto);

			int numberOfParticipantsInThread = ThreadDataProvider.getInstance(context).getAllThreadRecipientCount(threadId);

			if (numberOfParticipantsInThread >= 4) {
				numberOfParticipantsInThread = 4;
			}

			// With zero participants the array is empty, and composePic then returns the group
			// icon.
			Bitmap[] arrayImages = new Bitmap[numberOfParticipantsInThread];
			for (int i = 0; i < arrayImages.length; i++) {
				arrayImages[i] = getDefaultContactIcon(context);
			}

			int numberOfContactsWithBitmapInThread = contactWithPhotoSet.size();
			// Caps the photos used at the tile count, so with 2 participants and 3 contacts with
			// photos only the first 2 in set iteration order are drawn.
			if (numberOfContactsWithBitmapInThread > arrayImages.length) {
				numberOfContactsWithBitmapInThread = arrayImages.length;
			}

			int index = 0;
			for (ContactItem contactItem : contactWithPhotoSet) {
				if (index >= numberOfContactsWithBitmapInThread) {
					break;
				} else {
					// A contact whose photo cannot be loaded keeps the default icon but still uses
					// up its slot.
					Bitmap contactImage = fetchSingleContactBitmap(context, contactItem);
					if(contactImage != null) {
						arrayImages[index] = fetchSingleContactBitmap(context, contactItem);
					}
					index++;
				}
			}
			return composePic(context,arrayImages);
		}
	}

    /**
     * Falls back to the group icon when the key is empty, the group contact is unknown, or it has
     * no member numbers; otherwise the tile count comes from the member numbers.
     */
    private Bitmap retrieveCUGComposedAvatar(Context context,String cugSystemContactId) {
        if (StringUtil.isEmpty(cugSystemContactId)) {
            Logger.w(TAG, "retrieveCUGComposedAvatar : contactId is empty");
            return getComposedAvatarIcon(context);
        } else {
            ContactItem groupContactItem = ContactDataProvider.getInstance(context).getContactBySystemContactId(cugSystemContactId);
            if(groupContactItem == null) {
                Logger.w(TAG, "retrieveCUGComposedAvatar : could not find CUG contact");
                return getComposedAvatarIcon(context);
            } else {
                // we split the phone numbers as many as maximum possible
                String phoneNumbersBelongingCUG = groupContactItem.getGroupPhoneNumbers();
                if(StringUtil.isEmpty(phoneNumbersBelongingCUG)) {
                    Logger.w(TAG, "retrieveCUGComposedAvatar : phoneNumbersBelongingCUG is empty");
                    return getComposedAvatarIcon(context);
                } else {
                    // The member string is comma-separated; for example "a,b,c" gives 3 tiles, and
                    // more than 4 numbers still give 4.
                    String[] phoneArray = phoneNumbersBelongingCUG.split(",");
                    int size= phoneArray.length;
                    if(size >= 4) {
                        size = 4;
                    }

                    // we retrieve all the phone number with an image into a contactItem List
                    List<ContactItem> contactsWithPhotoBelongingToGroup= ContactDataProvider.getInstance(context).getContactsHavingPhotoInCUG(cugSystemContactId);
                    Set<ContactItem> contactWithPhotoSet = new HashSet<ContactItem>();
                    contactWithPhotoSet.addAll(contactsWithPhotoBelongingToGroup);

                    Bitmap[] arrayImages = new Bitmap[size];
                    for (int i = 0; i < arrayImages.length; i++) {
                        arrayImages[i] = getDefaultContactIcon(context);
                    }

                    int numberOfContactsWithBitmapInCUG = contactWithPhotoSet.size();
                    if (numberOfContactsWithBitmapInCUG > 4) {
                        numberOfContactsWithBitmapInCUG = 4;
                    }

                    int index = 0;
                    for (ContactItem contactItem : contactWithPhotoSet) {
                        if (index >= numberOfContactsWithBitmapInCUG) {
                            break;
                        } else {
                            Bitmap contactImage = fetchSingleContactBitmap(context, contactItem);
                            if(contactImage != null) {
                                arrayImages[index] = fetchSingleContactBitmap(context, contactItem);
                            }
                            index++;
                        }
                    }
                    return composePic(context,arrayImages);
                }
            }
        }
	}

	/**
	 * A null or empty array yields the group icon, and null slots become the default icon; a
	 * single image is returned as-is, unscaled, while 2 to 4 images are drawn onto a new square
	 * bitmap.
	 */
	private Bitmap composePic(Context context,Bitmap arrayImages[]) {
        Bitmap newbit = null;

        if(arrayImages == null || arrayImages.length == 0) {
            newbit=  getComposedAvatarIcon(context);

        } else {
            for (int i=0; i< arrayImages.length; i++) {
                if(arrayImages[i] == null) {
                    arrayImages[i] = getDefaultContactIcon(mContext);
                }
            }

            if(arrayImages.length == 1) {
                newbit = arrayImages[0];
            } else {
                // The 65 dp side is converted to pixels and rounded up; at density 2.0 the result
                // is 130 by 130 pixels, so each half is 65 pixels.
                float displayDensity = context.getResources().getDisplayMetrics().density;

                int sizeInDp = 65;

                int widhtValue = (int) Math.ceil(sizeInDp * displayDensity);
                int heightValue = (int) Math.ceil(sizeInDp * displayDensity);

                newbit = Bitmap.createBitmap(widhtValue, heightValue, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(newbit);

                Paint paint = new Paint();
                paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                switch (arrayImages.length) {
                    case 1:
                        cv.drawBitmap(arrayImages[0],  0, 0, paint);
                        break;
                    case 2:
                        // With two images, each source's middle half across its width is stretched
                        // into one half of the square; for a 96-pixel-wide source that is columns
                        // 24 to 72.
                        cv.drawBitmap(arrayImages[0], new Rect(arrayImages[0].getWidth()/4, 0, (3*arrayImages[0].getWidth())/4, arrayImages[0].getHeight()),
                                new Rect(0, 0, widhtValue / 2, heightValue), paint);
                        cv.drawBitmap(arrayImages[1], new Rect(arrayImages[1].getWidth()/4, 0, (3*arrayImages[1].getWidth())/4, arrayImages[1].getHeight()),
                                new Rect(widhtValue / 2, 0, widhtValue, heightValue), paint);
                        break;
                    case 3:
                        // With three, the first fills the left half as a centre strip, the third
                        // the top-right quarter and the second the bottom-right quarter.
                        cv.drawBitmap(arrayImages[0], new Rect(arrayImages[0].getWidth()/4, 0, (3*arrayImages[0].getWidth())/4, arrayImages[0].getHeight()),
                                new Rect(0, 0, widhtValue / 2, heightValue), paint);
                        cv.drawBitmap(arrayImages[1], null, new Rect(widhtValue / 2, heightValue / 2, widhtValue, heightValue), paint);
                        cv.drawBitmap(arrayImages[2], null, new Rect(widhtValue / 2, 0, widhtValue, heightValue / 2), paint);
                        break;
                    case 4:
                        // With four, images go clockwise from top-left: top-left, top-right,
                        // bottom-right, bottom-left.
                        cv.drawBitmap(arrayImages[0], null, new Rect(0, 0, widhtValue / 2, heightValue / 2), paint);
                        cv.drawBitmap(arrayImages[1], null, new Rect(widhtValue / 2, 0, widhtValue, heightValue / 2), paint);
                        cv.drawBitmap(arrayImages[2], null, new Rect(widhtValue / 2, heightValue / 2, widhtValue, heightValue), paint);
                        cv.drawBitmap(arrayImages[3], null, new Rect(0, heightValue / 2, widhtValue / 2, heightValue), paint);
                        break;
                }
                cv.save(Canvas.ALL_SAVE_FLAG);
                cv.restore();
            }
        }
        return newbit;
	}


}
