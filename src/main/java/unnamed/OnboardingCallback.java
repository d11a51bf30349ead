package unnamed;

/**
 * Lets the onboarding pages tell their activity which page is showing.
 */
public interface OnboardingCallback {
    void setCurrentPage(int pageNo);
}
