/*
 * Builds the click and long-click listeners for a recipient list that mixes group or business
 * contacts with phone numbers. The long-click listener maps the tapped position onto one of the
 * two lists and asks ContactUtil for the menu labels that fit that item. It shows them with
 * DialogUtil, then matches the chosen label by its text against string resources. The match is
 * sent on to IntentUtil, SystemDataProvider, a new activity or the caller's OnClickVoipListener.
 * The short-click listener reads only the phone list and opens the details screen for the contact
 * that owns the tapped number. Both listeners hold the passed lists by reference, so those lists
 * must stay in step with the rows the adapter shows.
 */
package com.dormeren.smartms.ui.view.listener;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SystemDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.ui.activity.ContactBusinessDetailActivity;
import com.dormeren.smartms.ui.activity.ContactGroupDetailsActivity;
import com.dormeren.smartms.ui.activity.ListConversationByGroupActivity;
import com.dormeren.smartms.ui.adapter.PhoneItemListAdapter;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static factory methods; each returned listener captures its arguments in final locals
 * and keeps no other state.
 */
public class RecipientEditListViewListenerUtil
{

	/**
	 * Callback through which the long-click menu hands VoIP and walkie-talkie requests back to the
	 * screen that owns the list, since starting those sessions is not done here.
	 */
	public interface OnClickVoipListener
	{
		/**
		 * Either phoneList or contactList is filled and the other is passed as null: single
		 * numbers and non-group contacts come as a one-item phone list, and a group comes as a
		 * one-item contact list. The sessionType argument is "live" for the VoIP option and "PoC"
		 * for the walkie-talkie option, and startCall is always true from this class.
		 */
		void onClickVoipCall(final ArrayList<PhoneItem> phoneList, final ArrayList<ContactItem> contactList, String sessionType, boolean startCall);
	}

	/**
	 * The phones and mContactGroupBusiness lists must hold the same items, in the same order, as
	 * the adapter rows. longClickVoipListener may be null, in which case the VoIP and
	 * walkie-talkie options do nothing when chosen.
	 */
	public static AdapterView.OnItemLongClickListener getOnItemLongClickListener(final Context context, 
														      final List<PhoneItem> phones, 
														      final List<ContactItem> mContactGroupBusiness,
														      final OnClickVoipListener longClickVoipListener)
	{
		return new AdapterView.OnItemLongClickListener()
				{

					// The position is resolved at tap time, so later changes to either list are
					// seen as long as the adapter shows the same rows.
					@Override
					public boolean onItemLongClick(	AdapterView<?> adapterView,
													View view, int position, long id)
					{
						// Items are laid out as group/business contacts first, then phones
						Object item;
						// When only one list has items, the position indexes it directly.
						// Otherwise the position is split: with 2 contacts and 3 phones, position
						// 1 gives contact index 1, and position 3 gives phone index 3 - 2 = 1.
						if (phones != null && phones.size() > 0
								&& (mContactGroupBusiness == null || mContactGroupBusiness.size() == 0))
							item = phones.get(position);
						else if (mContactGroupBusiness != null
								&& mContactGroupBusiness.size() > 0
								&& (phones == null || phones.size() == 0))
							item = mContactGroupBusiness.get(position);
						else
							if (position <= mContactGroupBusiness.size() - 1)
								item = mContactGroupBusiness.get(position);
							else
								item = phones.get(position- mContactGroupBusiness.size());

						// Branches on the runtime type of the resolved item, not on which list it
						// came from.
						if (item instanceof PhoneItem)
						{

							PhoneItem phoneItem = (PhoneItem) item;
							// A phone with no linked system contact gets no menu at all, because
							// the whole branch is guarded by this id.
							String systemContactId = phoneItem
									.getSystemContactId();
							if (!StringUtil.isEmpty(systemContactId))
							{
								// Looked up once, before the dialog opens; the details, open and
								// edit options later use this same instance.
								final ContactItem contactItem = ContactDataProvider
										.getInstance(context)
										.getContactBySystemContactId(
												systemContactId);
								// Labels come from ContactUtil for this phone, so which options
								// appear depends on that helper; an empty or null array means the
								// long click shows nothing but is still consumed.
								final String[] dialogChoiceArray = ContactUtil
										.getAlertOptionForPhoneItem(context,
												phoneItem);
								if (dialogChoiceArray != null
										&& dialogChoiceArray.length != 0)
								{
									// Kept final so the anonymous click handler can compare the
									// chosen label against the same resource strings.
									final Resources resources = context.getResources();
									// The handler works out the action from the label text at
									// index which, not from the index itself, so ContactUtil can
									// reorder or leave out options without breaking the dispatch.
									// Each label must equal its resource string exactly, or that
									// choice is ignored.
									DialogUtil
											.getListDialog(
													context,
													context.getResources()
															.getString(
																	R.string.contact_options),
													dialogChoiceArray, 0, 0,
													new DialogInterface.OnClickListener()
													{
														// Works as a single if/else chain; a label matching
														// none of the strings falls through with no action.
														@Override
														public void onClick(
																DialogInterface dialog,
																int which)
														{
															// Contact details
															if (dialogChoiceArray[which]
																	.equals(resources
																			.getString(R.string.contact_details)))
															{
																// The details screen reads the contact only through
																// the "SystemContactId" extra, so that key must
																// match what the activity expects.
																Intent contactDetailsActivityIntent = new Intent(
																		context,
																		ContactBusinessDetailActivity.class);
																Bundle extras = new Bundle();
																extras.putString(
																		"SystemContactId",
																		contactItem.getSystemContactId());
																contactDetailsActivityIntent
																		.putExtras(extras);
																// FLAG_ACTIVITY_CLEAR_TOP reuses a details screen
																// already in the task and drops the activities above
																// it, instead of stacking a new copy.
																contactDetailsActivityIntent
																		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																context.startActivity(contactDetailsActivityIntent);
															}
															else
															// Call
																if (dialogChoiceArray[which]
																		.equals(resources
																				.getString(R.string.contact_call)))
																{
																	// Calls the tapped number itself, not some other
																	// number of the contact.
																	IntentUtil
																			.startCallActivity(
																					context,
																					phoneItem);
																}
																else
																// Send
																// email
																	if (dialogChoiceArray[which]
																			.equals(resources
																					.getString(R.string.contact_email)))
																	{
																		// Does a fresh lookup and shadows the outer
																		// contactItem, then sends mail only when the contact
																		// exists and has a non-empty address; otherwise the
																		// option does nothing.
																		ContactItem contactItem = ContactDataProvider
																				.getInstance(
																						context)
																				.getContactBySystemContactId(
																						phoneItem
																								.getSystemContactId());
																		if (contactItem != null
																				&& !StringUtil
																						.isEmpty(contactItem
																								.getEmail()))
																			IntentUtil
																					.sendEmail(
																							context,
																							contactItem
																									.getEmail());
																	}
																	else if(dialogChoiceArray[which]
																				 .equals(resources.getString(R.string.contact_voip_call)))
																	{
																		// A one-item list is built for the callback even for
																		// a single number, because the callback takes lists.
																		ArrayList<PhoneItem> phoneList = new ArrayList<PhoneItem>();
																		phoneList.add(phoneItem);
																		// Sends the "live" session type; the walkie-talkie
																		// branch below differs only in sending "PoC".
																		if(longClickVoipListener != null)
																			longClickVoipListener.onClickVoipCall(phoneList, null, "live", true);
																	}
																	else if(dialogChoiceArray[which]
																				 .equals(resources.getString(R.string.contact_walkie_talkie_call)))
																	{
																		// Same shape as the VoIP branch, but with the "PoC"
																		// session type.
																		ArrayList<PhoneItem> phoneList = new ArrayList<PhoneItem>();
																		phoneList.add(phoneItem);
																		if(longClickVoipListener != null)
																			longClickVoipListener.onClickVoipCall(phoneList, null, "PoC", true);

																	}
																	else
																	// Open
																	// contact
																		if (dialogChoiceArray[which]
																				.equals(resources
																						.getString(R.string.contact_open)))
																		{
																			// Open and edit act on the contact found before the
																			// dialog was shown, not on a fresh lookup.
																			IntentUtil
																					.startContactViewActivity(
																							context,
																							contactItem);
																		}
																		else
																		// Edit
																		// contact
																			if (dialogChoiceArray[which]
																					.equals(resources
																							.getString(R.string.contact_edit)))
																			{
																				IntentUtil
																						.startContactEditActivity(
																								context,
																								contactItem);
																			}
																			else
																			// Create
																			// a
																			// new
																			// contact
																				if (dialogChoiceArray[which]
																						.equals(resources
																								.getString(R.string.message_contact_create)))
																				{
																					// Uses the international form of the number; a phone
																					// with no international number makes this option do
																					// nothing.
																					String phoneNumber = phoneItem
																							.getInternationalNumber();
																					if (!StringUtil
																							.isEmpty(phoneNumber))
																					{
																						// Passes 1 for the create-new-contact choice; the
																						// add-to-existing branch below passes 0 with the
																						// same number.
																						SystemDataProvider
																								.addContactToAdressBook(
																										phoneNumber,
																										context,
																										1);
																					}
																				}
																				else
																				// Add
																				// the
																				// number
																				// to
																				// an
																				// existing
																				// contact
																					if (dialogChoiceArray[which]
																							.equals(resources
																									.getString(R.string.message_contact_add_existing)))
																					{
																						// Same guard as the create branch: an empty
																						// international number skips the address-book call.
																						String phoneNumber = phoneItem
																								.getInternationalNumber();
																						if (!StringUtil
																								.isEmpty(phoneNumber))
																						{
																							// The last argument, 0, is the only difference from
																							// the create-new-contact call above.
																							SystemDataProvider
																									.addContactToAdressBook(
																											phoneNumber,
																											context,
																											0);
																						}
																					}

														}
													}, null).show();
							}
							}
						}
						else if (item instanceof ContactItem)
						{

							// Contact rows cover groups and business contacts; the options offered
							// depend on the item, through ContactUtil.
							final ContactItem contactItem = (ContactItem) item;
							// Hidden contacts get no menu, but the long click is still consumed by
							// the return below.
							if (!contactItem.isHidden())
							{
								// The dialog title uses the group-options string for every contact
								// row, group or not.
								final String[] dialogChoiceArray = ContactUtil
										.getAlertOptionForContactItem(context,
												contactItem);
								final Resources resources = context.getResources();
								// A null or empty label array skips the dialog, just like in the
								// phone branch.
								if (dialogChoiceArray != null
										&& dialogChoiceArray.length != 0)
								{
									// Dispatch again goes by label text through one if/else chain,
									// so each label must equal its resource string to have any
									// effect.
									DialogUtil
											.getListDialog(
													context,
													resources.getString(R.string.contact_group_options),
													dialogChoiceArray, 0, 0,
													new DialogInterface.OnClickListener()
													{
														@Override
														public void onClick(
																DialogInterface dialog,
																int which)
														{
															// Contact details
															if (dialogChoiceArray[which]
																	.equals(resources
																			.getString(R.string.contact_details)))
															{
																// The group details screen gets the group name and
																// the group id; the id is turned into a String by
																// adding "" to it.
																Intent contactGroupDetailsActivityIntent = new Intent(
																		context,
																		ContactGroupDetailsActivity.class);
																Bundle extras = new Bundle();
																extras.putString(
																		"GroupName",
																		contactItem
																				.getGroupName());
																extras.putString(
																		"GroupId",
																		contactItem.getGroupId()
																				+ "");
																contactGroupDetailsActivityIntent
																		.putExtras(extras);
																contactGroupDetailsActivityIntent
																		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																context.startActivity(contactGroupDetailsActivityIntent);
															}
															// New
															// conversation
															else if (dialogChoiceArray[which]
																	.equals(resources
																			.getString(R.string.contact_group_new_conversation)))
															{
																// Starts a conversation with no thread id, which is
																// the same call the open-conversation option falls
																// back to when it finds no usable thread.
																ArrayList<ContactItem> contactItems = new ArrayList<ContactItem>();
																contactItems.clear();
																contactItems
																		.add(contactItem);
																IntentUtil
																		.startConversation(
																				context,
																				contactItems,
																				null,
																				null);
															}
															else
															// Open
															// conversation
																if (dialogChoiceArray[which]
																		.equals(resources
																				.getString(R.string.contact_group_open_conversation)))
																{
																	// Counts the threads tied to this contact's system
																	// id to choose among three outcomes: none, exactly
																	// one, or several.
																	int relatedThreadCount = ThreadDataProvider
																			.getInstance(
																					context)
																			.getCountRelatedThreadsBySystemContactId(
																					contactItem
																							.getSystemContactId());
																	// Zero related threads falls to the else below,
																	// which starts a new conversation instead of opening
																	// one.
																	if (relatedThreadCount > 0)
																	{
																		if (relatedThreadCount == 1)
																		{
																			// With exactly one related thread, the last active
																			// group thread is looked up so the conversation
																			// opens on that thread's id.
																			ThreadItem lastThreadItem = ThreadDataProvider
																					.getInstance(
																							context)
																					.getLastActiveGroupThreadBySystemContactId(
																							contactItem
																									.getSystemContactId());
																			// If that lookup finds nothing even though the count
																			// was 1, a conversation with no thread id is started
																			// instead, so the tap still leads somewhere.
																			if (lastThreadItem != null)
																			{
																				ArrayList<ContactItem> contactItems = new ArrayList<ContactItem>();
																				contactItems
																						.clear();
																				contactItems
																						.add(contactItem);
																				IntentUtil
																						.startConversation(
																								context,
																								contactItems,
																								null,
																								lastThreadItem
																										.getId());
																			}
																			else
																			{
																				ArrayList<ContactItem> contactItems = new ArrayList<ContactItem>();
																				contactItems
																						.clear();
																				contactItems
																						.add(contactItem);
																				IntentUtil
																						.startConversation(
																								context,
																								contactItems,
																								null,
																								null);
																			}
																		}
																		else
																		{
																			// With two or more threads, the user picks one from
																			// a list screen, which gets the contact's system id
																			// and group name as extras.
																			Intent listConversationByGroupActivityIntent = new Intent(
																					context,
																					ListConversationByGroupActivity.class);
																			listConversationByGroupActivityIntent
																					.putExtra(
																							"GroupSystemContactId",
																							contactItem
																									.getSystemContactId());
																			listConversationByGroupActivityIntent
																					.putExtra(
																							"GroupName",
																							contactItem
																									.getGroupName());
																			context.startActivity(listConversationByGroupActivityIntent);
																		}
																	}
																	else
																	{
																		// No related threads: starts a conversation with a
																		// null thread id.
																		ArrayList<ContactItem> contactItems = new ArrayList<ContactItem>();
																		contactItems
																				.clear();
																		contactItems
																				.add(contactItem);
																		IntentUtil
																				.startConversation(
																						context,
																						contactItems,
																						null,
																						null);
																	}
																}
																else
																// Call
																	if (dialogChoiceArray[which]
																			.equals(resources
																					.getString(R.string.contact_call)))
																	{
																		// Loads the contact's numbers at tap time, so the
																		// choice reflects the current phone data, not the
																		// list this listener was built with.
																		final List<PhoneItem> phones = PhoneDataProvider
																				.getInstance(
																						context)
																				.getContactPhones(
																						contactItem);
																		// A single number is called at once; any other
																		// count, including zero, goes to a picker dialog
																		// built from the same phones list.
																		if (phones
																				.size() == 1)
																			IntentUtil
																					.startCallActivity(
																							context,
																							phones.get(0));
																		else
																			DialogUtil
																					.getObjectListDialog(
																							context,
																							contactItem
																									.getContactName(),
																							new PhoneItemListAdapter(
																									context,
																									phones),
																							0,
																							0,
																							new DialogInterface.OnClickListener()
																							{
																								// which is the row picked in the
																								// PhoneItemListAdapter. That adapter wraps the same
																								// phones list, so the index lines up with
																								// phones.get(which).
																								@Override
																								public void onClick(
																										DialogInterface dialog,
																										int which)
																								{
																									IntentUtil
																											.startCallActivity(
																													context,
																													phones.get(which));
																								}
																							})
																					.show();
																	}
																	else
																	// Send
																	// mail
																		if (dialogChoiceArray[which]
																				.equals(resources
																						.getString(R.string.contact_email)))
																		{
																			// An empty email address makes this option do
																			// nothing.
																			if (!StringUtil
																					.isEmpty(contactItem
																							.getEmail()))
																				IntentUtil
																						.sendEmail(
																								context,
																								contactItem
																										.getEmail());
																		}
																		else if(dialogChoiceArray[which]
																					 .equals(resources.getString(R.string.contact_voip_call)))
																		{
																			// The phone used for VoIP depends on where the
																			// contact came from, as chosen below.
																			ArrayList<PhoneItem> phoneList = new ArrayList<PhoneItem>();
                                                                            PhoneItem phoneItem;
                                                                            // Contacts pushed from the server use
                                                                            // getTotrInstalledPhoneItem; all others use
                                                                            // getBzooPhoneItem.
                                                                            if(contactItem.isPushedFromServer())
                                                                                phoneItem=PhoneDataProvider.getInstance(context).getTotrInstalledPhoneItem(contactItem);
                                                                            else
                                                                                phoneItem=PhoneDataProvider.getInstance(context).getBzooPhoneItem(contactItem);
																			// When no suitable number is found, nothing is sent
																			// to the callback and the option silently does
																			// nothing.
																			if(phoneItem!=null)
                                                                            {
                                                                                phoneList.add(phoneItem);
                                                                                if (longClickVoipListener != null)
                                                                                longClickVoipListener.onClickVoipCall(phoneList, null, "live", true);
                                                                            }
                                                                        }
																		else if(dialogChoiceArray[which]
																					 .equals(resources.getString(R.string.contact_walkie_talkie_call)))
																		{
                                                                            // Groups are sent as a one-item contact list with a
                                                                            // null phone list. Single contacts go through the
                                                                            // same phone selection as the VoIP branch, but with
                                                                            // "PoC".
                                                                            if(contactItem.isGroup()) {
                                                                                ArrayList<ContactItem> contactList = new ArrayList<ContactItem>();
                                                                                contactList.add(contactItem);
																				if (longClickVoipListener != null)
                                                                                longClickVoipListener.onClickVoipCall(null, contactList, "PoC", true);
                                                                            }
                                                                            else
                                                                                {
                                                                                    // Mirrors the VoIP branch: the phone is chosen by
                                                                                    // isPushedFromServer, and a null phone means no
                                                                                    // callback.
                                                                                    ArrayList<PhoneItem> phoneList = new ArrayList<PhoneItem>();
                                                                                    PhoneItem phoneItem;
                                                                                    if(contactItem.isPushedFromServer())
                                                                                        phoneItem=PhoneDataProvider.getInstance(context).getTotrInstalledPhoneItem(contactItem);
                                                                                    else
                                                                                        phoneItem=PhoneDataProvider.getInstance(context).getBzooPhoneItem(contactItem);
                                                                                    if(phoneItem != null)
                                                                                    {
                                                                                        phoneList.add(phoneItem);
                                                                                        if (longClickVoipListener != null)
                                                                                        longClickVoipListener.onClickVoipCall(phoneList, null, "PoC", true);
                                                                                    }
                                                                                }
																		}
																		else
																		// Open
																		// contact
																			if (dialogChoiceArray[which]
																					.equals(resources
																							.getString(R.string.contact_open)))
																			{
																				// Open and edit act on the contact row itself; for
																				// groups this passes the group's ContactItem.
																				IntentUtil
																						.startContactViewActivity(
																								context,
																								contactItem);
																			}
																			else
																			// Edit
																			// contact
																				if (dialogChoiceArray[which]
																						.equals(resources
																								.getString(R.string.contact_edit)))
																				{
																					// Last option in the chain; any label not matched
																					// above falls through with no action.
																					IntentUtil
																							.startContactEditActivity(
																									context,
																									contactItem);
																				}
														}
													}, null).show();
								}
							}
						}
						// Returning true marks the long click as consumed in every case, even when
						// no dialog was shown, so the view does not go on to handle the touch as a
						// plain item click.
						return true;
					}
				};
	}

	/**
	 * Only phone items are handled. The position is used as a direct index into phones, so the
	 * adapter rows must line up with this list one to one.
	 */
	public static AdapterView.OnItemClickListener getOnItemClickListener(final Context context, final List<PhoneItem> phones)
	{
		return new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id)
					{
						// A null or empty phones list turns the click into a no-op.
						if (phones != null && phones.size() > 0)
						{
							// A null entry at this position is skipped by the check below.
							PhoneItem phoneItem = phones.get(position);
							if (phoneItem != null)
							{
								String systemContactId = phoneItem
										.getSystemContactId();
								// A number with no linked system contact opens nothing.
								if (!StringUtil.isEmpty(systemContactId))
								{
									ContactItem contactItem = ContactDataProvider
											.getInstance(context)
											.getContactBySystemContactId(
													systemContactId);
									// Only a visible, non-group contact opens the details screen;
									// groups and hidden contacts ignore the click.
									if (contactItem != null
											&& !contactItem
													.isGroup()
											&& !contactItem.isHidden())
									{
										// Builds the same intent as the long-click menu's details
										// option: the same activity, extra key and CLEAR_TOP flag.
										Intent goToContactDetailsActivity = new Intent(
												context,
												ContactBusinessDetailActivity.class);
										Bundle extras = new Bundle();
										extras.putString(
												"SystemContactId",
												contactItem.getSystemContactId());
										goToContactDetailsActivity
												.putExtras(extras);
										goToContactDetailsActivity
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										// Started from the given context; the caller's context
										// must be able to start an activity with these flags.
										context.startActivity(goToContactDetailsActivity);
									}
								}
							}
						}
					}
				};
	}

}
