package com.intel.awareness.AwareHub.Service;

import com.intel.awareness.AwareHub.Service.SituationDescriptor;
import com.intel.awareness.AwareHub.Service.SituationCategory;
import com.intel.awareness.AwareHub.Service.IAwareHubServicePluginCallback;

/**
 * Public API of the aware hub service. Map results are keyed by DB id (Integer) and their
 * values are SituationDescriptor, PluginDescriptor, SituationHistory, SituationCategory or
 * AwareHubKey. Transaction codes follow the method order: keep it.
 */
interface IAwareHubService {
    Map getSituationDescriptors();
    SituationDescriptor setSituationDescriptor(in SituationDescriptor situation);
    boolean enableSituation(int situationId);
    boolean disableSituation(int situationId);
    Map getAllPlugins();
    boolean removeSituation(int situationId);
    Map getSituationHistory();
    int removeSituationHistory(int historyId);
    int removeAllSituationHistory();
    Map getSituationCategories();
    SituationCategory setSituationCategory(in SituationCategory category);
    boolean enableSituationCategory(int categoryId);
    boolean disableSituationCategory(int categoryId);
    boolean removeSituationCategory(int categoryId);
    Map getKeys();
    boolean removeSituationWithKey(int situationId, String key);
    boolean removeSituationCategoryWithKey(int categoryId, String key);
    SituationDescriptor setSituationDescriptorWithKey(in SituationDescriptor situation, String key);
    SituationCategory setSituationCategoryWithKey(in SituationCategory category, String key);
    void setValue(String key, String value);
    String getValue(String key);
    IAwareHubServicePluginCallback getAwareHubServicePluginCallback();
}
