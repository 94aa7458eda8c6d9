/*
 * Bridges AtlasUser attribute maps and the user profile plugin's element data, running each public
 * operation inside a SAL transaction. A profile element is addressed by a key made of
 * "COMMUNARDO_UP." plus its numeric element id. readProfileAttributes turns each stored value of a
 * user into a string set via readValueAsStringSet and puts it under such a key.
 * updateProfileAttributes parses keys of that form back to ids, looks up the element and hands the
 * values to the update overload for its type. Values travel as strings: plain text, user keys, or
 * option ids written in decimal.
 */
package de.priritor.atlasuser.impl.user.communardo;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

import de.communardo.atlassian.plugins.userprofile.external.api.model.data.AutocompleteProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.data.MultiSelectProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.data.ProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.data.SingleSelectProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.data.TextBasedProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.data.UserProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.AutocompleteProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.MultiSelectProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.OptionedProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.ProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.SingleSelectProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.TextBasedProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.UserProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementDataManager;
import de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementManager;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation for {@link  CommunardoUserProfileAdapter}
 *
 */
public class CommunardoUserProfileAdapterImpl implements CommunardoUserProfileAdapter {

	private static final Logger logger = LoggerFactory.getLogger(CommunardoUserProfileAdapterImpl.class);
	
	/**
	 * Taken from the trackers once in the constructor and final, so a later change of the tracked
	 * service is not seen by this instance.
	 */
	private final UppProfileElementManager profileElementManager;
	private final UppProfileElementDataManager profileElementDataManager;
	
	/**
	 * Wraps every read and write against the profile services, so getAvailableAttributes,
	 * readProfileAttributes and updateProfileAttributes each run as one transaction.
	 */
	private final TransactionTemplate transactionTemplate;
	
	/**
	 * Each tracker's getService() may return null when it tracks no service; both managers must be
	 * non-null or construction fails with AtlasUserRuntimeException.
	 */
	public CommunardoUserProfileAdapterImpl(
			TransactionTemplate transactionTemplate,
			ServiceTracker<?, ?> uppProfileElementManagerTracker, 
			ServiceTracker<?, ?> uppProfileElementDataManagerTracker) {
		this.transactionTemplate = transactionTemplate;
		this.profileElementDataManager = (UppProfileElementDataManager) uppProfileElementDataManagerTracker.getService();
		this.profileElementManager = (UppProfileElementManager) uppProfileElementManagerTracker.getService();
		if(this.profileElementManager==null || this.profileElementDataManager==null) {
			throw new AtlasUserRuntimeException("UppProfileElementManager or UppProfileElementDataManager is not available");
		}
	}	

	@Override
	public Map<Integer, String> getAvailableAttributes() {
		// Maps each profile element id to its name, e.g. element 7 named "Department" gives 7 ->
		// "Department"; if two elements share an id, only the last name read remains.
		return transactionTemplate.execute(() -> {
			Map<Integer, String> retMap = new HashMap<>();
			for (ProfileElement profileElement : this.profileElementManager.getProfileElements()) {
				retMap.put(profileElement.getId(), profileElement.getName());
			}
			return retMap;
		});
	}
	
	@Override
	public AtlasUserBuilder readProfileAttributes(@Nonnull String userKeyString, @Nonnull AtlasUserBuilder atlasUserBuilder) {
		// The transaction callback fills the builder only as a side effect and returns null; the
		// builder passed in is the result.
		this.transactionTemplate.execute(() -> {
			UserKey userKey = new UserKey(userKeyString);
			Map<ProfileElement, ProfileElementData> dataMap = this.profileElementDataManager.getProfileElementData(userKey);

			for (Map.Entry<ProfileElement, ProfileElementData> dataEntry : dataMap.entrySet()) {
				ProfileElement element = dataEntry.getKey();
				ProfileElementData<?> data = dataEntry.getValue();
				// Elements with no stored data are skipped, and so are values that
				// readValueAsStringSet maps to null (null text, empty selections, no user key), so
				// absent attributes never appear as empty sets.
				if (data != null) {
					Set<String> dataAsStringSet = readValueAsStringSet(data);
					if (dataAsStringSet != null)
						atlasUserBuilder.with("COMMUNARDO_UP." + element.getId(), dataAsStringSet);
				}
			}
			return null;
		});
		
		return atlasUserBuilder;
	}

	@Override
	public AtlasUserResultBuilder updateProfileAttributes(@Nonnull String userKeyString,
			@Nonnull AtlasUser atlasUser, @Nonnull AtlasUserResultBuilder atlasUserResultBuilder) {

		// Walks every attribute key of the user; keys without the "COMMUNARDO_UP." prefix are left
		// untouched.
		return transactionTemplate.execute(() -> {
			UserKey userKey = new UserKey(userKeyString);
			for (String key : atlasUser.getAttributeKeys()) {
				if (key.startsWith("COMMUNARDO_UP.")) {
					// Example: "COMMUNARDO_UP.12" gives "12" and then id 12, while
					// "COMMUNARDO_UP.abc" fails to parse, only adds a message and moves on to the
					// next key.
					String elementId = key.replace("COMMUNARDO_UP.", "");
					int attributeId;
					try {
						attributeId = Integer.parseInt(elementId);
					} catch (NumberFormatException e) {
						atlasUserResultBuilder.addMessage("There is no profile element with id " + elementId);
						continue;
					}
					ProfileElement profileElement = this.profileElementManager
							.getProfileElement(attributeId);
					// An unknown id is reported as a message, not as an error, so the remaining
					// keys are still processed.
					if (profileElement == null) {
						atlasUserResultBuilder.addMessage("There is no profile element with id " + attributeId);
					} else {
						try {
							boolean changed = update(userKey, profileElement, atlasUser.getAttributeValues(key));
							if (changed) {
								// An operation already marked ADDED keeps that mark; otherwise any
								// changed element marks the result UPDATED, and unchanged values
								// leave the operation as it was.
								if(atlasUserResultBuilder.getOperation() != AtlasUserResult.Operation.ADDED) {
									atlasUserResultBuilder.operation(AtlasUserResult.Operation.UPDATED);
								}
							}
						} catch (IllegalCommunardoIdentifierException e) {
							// A select value that is not a number or not a valid option ends the
							// loop at once: the builder is returned with OPERATION_FAILED and the
							// exception text, and keys after this one are not processed.
							return atlasUserResultBuilder
									.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
									.errorString(e.getMessage());
						}
					}
				}
			}
			return atlasUserResultBuilder;
		});
	}



	/**
	 * Stores the given values for the profile element, depending on its type.
	 *
	 * @return true, if values are changed, false otherwise.
	 */
	public boolean update(@Nonnull UserKey userKey, @Nonnull ProfileElement profileElement, @Nullable Collection<String> values) throws IllegalCommunardoIdentifierException {

		// Dispatch compares the exact runtime class, so a subclass of any of these element types
		// is not matched and ends in the warning with false; each cast then picks the matching
		// overload at compile time.
		if (profileElement.getClass().equals(TextBasedProfileElement.class)) {
			return update(userKey, (TextBasedProfileElement) profileElement, values);
		}
		if (profileElement.getClass().equals(AutocompleteProfileElement.class)) {
			return update(userKey, (AutocompleteProfileElement) profileElement, values);
		}
		if (profileElement.getClass().equals(MultiSelectProfileElement.class)) {
			return update(userKey, (MultiSelectProfileElement) profileElement, values);
		}
		if (profileElement.getClass().equals(SingleSelectProfileElement.class)) {
			return update(userKey, (SingleSelectProfileElement) profileElement, values);
		}
		if (profileElement.getClass().equals(UserProfileElement.class)) {
			return update(userKey, (UserProfileElement) profileElement, values);
		}
		logger.warn("ProfileElement {} is of unexpected type {}.",profileElement.getId(),profileElement.getClass().getSimpleName());
		return false;
	}
	

	
	public boolean update(@Nonnull final UserKey userKey, @Nonnull TextBasedProfileElement textBasedProfileElement, @Nullable Collection<String> values) {
		// Text elements keep only the first value the iterator yields, e.g. ["a","b"] stores "a";
		// a null or empty collection passes null as the data.
		TextBasedProfileElementData data = values != null && !values.isEmpty() ? new TextBasedProfileElementData(values.iterator().next()) : null;
		return this.profileElementDataManager.storeProfileElementData(userKey, textBasedProfileElement, data);
	}

	public boolean update(@Nonnull final UserKey userKey, @Nonnull AutocompleteProfileElement autocompleteProfileElement, @Nullable Collection<String> values) {
		// All values are kept, copied into a set so duplicates collapse, e.g. ["x","x","y"] stores
		// {x, y}.
		AutocompleteProfileElementData data = values != null && !values.isEmpty() ? new AutocompleteProfileElementData(new HashSet<>(values)) : null;
		return this.profileElementDataManager.storeProfileElementData(userKey, autocompleteProfileElement, data);
	}

	public boolean update(@Nonnull final UserKey userKey, @Nonnull MultiSelectProfileElement multiSelectProfileElement, @Nullable Collection<String> values) throws IllegalCommunardoIdentifierException {
		if (values != null && !values.isEmpty()) {
			// Indexes the element's options by id so each value is looked up directly.
			Map<Integer, OptionedProfileElement.Option> optionMap  = new HashMap<>();
			
			multiSelectProfileElement.getOptions().forEach( option -> optionMap.put(option.getId(), option) );
			
			Set<OptionedProfileElement.Option> options = new HashSet<>();
			
			// Each value must parse as an integer or the whole update fails; parsed ids not among
			// the options are dropped. Example: with options 1 and 2, ["2","9"] stores only option
			// 2, ["9"] stores an empty option set, and ["2","z"] throws before anything is stored.
			for (String currentValue : values) {
				try {
					int optionId = Integer.parseInt(currentValue);
					if (optionMap.containsKey(optionId)) {
						options.add(optionMap.get(optionId));
					}
				}catch(NumberFormatException e) {
					throw new IllegalCommunardoIdentifierException(currentValue+" cannot be parsed to a number");
				}
			}
			MultiSelectProfileElementData data = new MultiSelectProfileElementData(options);
			return this.profileElementDataManager.storeProfileElementData(userKey, multiSelectProfileElement, data);
		}
		return this.profileElementDataManager.storeProfileElementData(userKey, multiSelectProfileElement, null);
	}

    public boolean update(@Nonnull final UserKey userKey, @Nonnull SingleSelectProfileElement singleSelectProfileElement, @Nullable Collection<String> values) throws IllegalCommunardoIdentifierException {
        // Only the first value counts and it must be the decimal id of one of the element's
        // options. Example: with options 1 to 3, "3" stores option 3, "4" throws with identifier
        // 4, "x" throws as unparsable.
        if (values != null && !values.isEmpty()) {
        	String valueString = values.iterator().next();
			try {
				int optionId = Integer.parseInt(valueString);
				Optional<OptionedProfileElement.Option> optionOpt = singleSelectProfileElement.getOptions().stream()
				  .filter(op -> op.getId() == optionId).findFirst(); 
				if (!optionOpt.isPresent()) {
					// This exception is not caught by the NumberFormatException handler below, so
					// it reaches the caller with the identifier message.
					throw new IllegalCommunardoIdentifierException(optionId);
				}
				return this.profileElementDataManager.storeProfileElementData(userKey, singleSelectProfileElement, new SingleSelectProfileElementData(optionOpt.get()));
			}catch(NumberFormatException e) {
				throw new IllegalCommunardoIdentifierException(valueString+" cannot be parsed to a number");
			}
		}
        return this.profileElementDataManager.storeProfileElementData(userKey, singleSelectProfileElement, null);
    }

    
    /**
     * The first value is wrapped as the user key of the referenced user as is; nothing here checks
     * that such a user exists.
     */
    public boolean update(@Nonnull final UserKey userKey, @Nonnull UserProfileElement userProfileElement, @Nullable Collection<String> values) {
        if (values != null && !values.isEmpty()) {
            String valueString = values.iterator().next();
            UserKey userKeyToWrite = new UserKey(valueString);
            return this.profileElementDataManager.storeProfileElementData(userKey, userProfileElement, new UserProfileElementData(userKeyToWrite));
        }
        return this.profileElementDataManager.storeProfileElementData(userKey, userProfileElement, null);
    }

    /**
     * Turns stored data into the string form the update overloads accept: text as is, option data
     * as decimal ids, user references as key strings. Returns null instead of an empty set when
     * nothing is stored.
     */
    @Nullable
	public Set<String> readValueAsStringSet(ProfileElementData<?> profileElementData) {

		if (profileElementData instanceof TextBasedProfileElementData) {
			TextBasedProfileElementData data = (TextBasedProfileElementData) profileElementData;
			String text = data.getText();
			if (text != null)
				return Collections.singleton(text);
			else
				return null;
		}
		if (profileElementData instanceof AutocompleteProfileElementData) {
			AutocompleteProfileElementData data = (AutocompleteProfileElementData) profileElementData;
			// An empty autocomplete selection counts as absent; otherwise the values are copied
			// into a new set.
			if (data.getValues().isEmpty())
				return null;
			else
				return new HashSet<String>(data.getValues());
		}
		if (profileElementData instanceof MultiSelectProfileElementData) {
			MultiSelectProfileElementData data = (MultiSelectProfileElementData) profileElementData;
			if (data.getOptions().isEmpty())
				return null;
			else
				return data.getOptions().stream().map( it -> String.valueOf(it.getId()) ).collect(Collectors.toSet());
		}
        if (profileElementData instanceof SingleSelectProfileElementData) {
        	SingleSelectProfileElementData data = (SingleSelectProfileElementData) profileElementData;
			if (data.getOption()==null) {
				return null;
			}
            else {
                return  Collections.singleton(String.valueOf(data.getOption().getId()));
            }
        }
		if (profileElementData instanceof UserProfileElementData) {
			UserProfileElementData data = (UserProfileElementData) profileElementData;
			UserKey key = data.getUserKey();
			if (key != null) {
				return Collections.singleton(data.getUserKey().getStringValue());
			}
			return null;
		}
		// Data of any other type falls back to its toString() as a single value.
		return Collections.singleton(profileElementData.toString());
	}
	
	/**
	 * Checked exception thrown by the select-type update overloads for values that are not
	 * integers or not valid option ids; updateProfileAttributes turns it into OPERATION_FAILED.
	 */
	private static class IllegalCommunardoIdentifierException extends Exception {
		public IllegalCommunardoIdentifierException(String message) {
			super(message);
		}
		
		public IllegalCommunardoIdentifierException(int identifier) {
			super("No Communardo-identifier "+identifier+" available");
		}
	}
}
