package seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.typhon.encryption;
