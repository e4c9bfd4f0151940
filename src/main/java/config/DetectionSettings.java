package config;

/**
 * Detection settings the detector view carries; none is read yet.
 */
public class DetectionSettings {
}
